// Local Parse backend for the app: parse-server on PostgreSQL/PostGIS, mounted with express at
// http://HOST:PORT/parse. Started in the background by start.sh; every setting can be overridden
// through the environment (see config.js).
'use strict';

const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const config = require('./config');

// The files adapter stores under ./files relative to the working directory.
process.chdir(__dirname);

async function main() {
  const server = new ParseServer({
    databaseURI: config.databaseURI,
    appId: config.appId,
    clientKey: config.clientKey,
    // Same key for REST clients, so X-Parse-REST-API-Key works as well as X-Parse-Client-Key.
    restAPIKey: config.clientKey,
    masterKey: config.masterKey,
    serverURL: config.serverURL,
    publicServerURL: config.serverURL,
    cloud: path.resolve(__dirname, '../stubs/cloud/main.js'),
    allowClientClassCreation: true,
    // The app's UserSpots rows have a column named "id" (the venue's id), which Parse allowed and
    // parse-server refuses on create unless this is on. The app never sends an objectId of its
    // own, so the server still makes them.
    allowCustomObjectId: true,
    // The app reads other members' _User rows from the client (profiles, chat partners, feed),
    // so new users get public read as Parse did before (default here is owner-only).
    enforcePrivateUsers: false,
    // The app queries _User by email (sign-up check, forgot password, the admin user). Its
    // username is the email anyway, so email is not protected here (default protects it and
    // answers such queries with 'Permission denied').
    // (protectedFieldsOwnerExempt: false is what lets the empty list replace the default.)
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false,
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: config.filesSubDirectory }),
    fileUpload: {
      enableForPublic: true,
      enableForAnonymousUser: true,
      enableForAuthenticatedUser: true,
    },
  });
  await server.start();

  const app = express();
  app.use(config.mountPath, server.app);
  app.listen(config.port, config.host, (err) => {
    if (err) throw err;
    console.log(`parse-server listening on ${config.serverURL}`);
  });
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
