// Settings of the local backend, shared by index.js and seed.js. Each can be overridden by the
// environment variable named beside it.
//
// The app id and client key are the opaque tokens the app sends: it reads them through the
// hidden-string stand-in, which returns "s85" and "s86" unless SC_85 / SC_86 are set.
'use strict';

const env = process.env;
const host = env.PARSE_HOST || '127.0.0.1';
const port = parseInt(env.PARSE_PORT || '1337', 10);
const mountPath = '/parse';
const db = {
  host: env.PGHOST || '127.0.0.1',
  port: env.PGPORT || '5432',
  name: env.MC_DB_NAME || 'modelclub',
  user: env.MC_DB_USER || 'modelclub',
  password: env.MC_DB_PASSWORD || 'modelclub',
};

module.exports = {
  appId: env.SC_85 || env.PARSE_APP_ID || 's85',
  clientKey: env.SC_86 || env.PARSE_CLIENT_KEY || 's86',
  masterKey: env.PARSE_MASTER_KEY || 'local-master-key',
  host,
  port,
  mountPath,
  serverURL: env.PARSE_SERVER_URL || `http://${host}:${port}${mountPath}`,
  databaseURI:
    env.DATABASE_URI ||
    `postgres://${db.user}:${db.password}@${db.host}:${db.port}/${db.name}`,
  // Files go to server/files/<filesSubDirectory>.
  filesSubDirectory: env.PARSE_FILES_SUBDIR || 'parse',
};
