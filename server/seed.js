// Loads seed.json (rows the app only reads) through the REST API with the master key. A class
// that already has rows is left alone, so running it again changes nothing.
'use strict';

const path = require('path');
const config = require('./config');
const seed = require(path.join(__dirname, 'seed.json'));

const headers = {
  'X-Parse-Application-Id': config.appId,
  'X-Parse-Master-Key': config.masterKey,
  'Content-Type': 'application/json',
};
// Public read, no public write.
const ACL = { '*': { read: true } };

async function call(method, url, body) {
  const res = await fetch(config.serverURL + url, { method, headers, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${url}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

async function main() {
  for (const [className, rows] of Object.entries(seed)) {
    // A row is fetched rather than counted: without a where clause the PostgreSQL adapter
    // answers count from the planner's estimate, which is 0 on a fresh table.
    const { results } = await call('GET', `/classes/${className}?limit=1&keys=objectId`);
    if (results.length > 0) {
      console.log(`seed: ${className} already has rows, left alone`);
      continue;
    }
    for (const row of rows) await call('POST', `/classes/${className}`, { ...row, ACL });
    console.log(`seed: ${className} +${rows.length}`);
  }
}

main().catch((err) => {
  console.error(err.message || err);
  process.exit(1);
});
