/*
 * STAND-IN cloud code. The app's maker ran its own cloud code on its Parse server; that code is
 * absent from this project. This file is a plain replacement, loaded by server/index.js
 * (parse-server option `cloud`), that defines every function the app calls through
 * ParseCloud.callFunctionInBackground, each doing the plainest real work on the database that its
 * caller in src/main/java shows.
 *
 * Names hidden behind StringResolver.lookup(N) arrive from the app's stand-in as the token "sN"
 * (function names s110, s111, s21; column names such as s14, s19, s99 ...). They are used here
 * as those tokens; nothing here knows or guesses the real hidden strings.
 *
 * Payment functions never report success: they answer unpaid / not active, or fail with an error
 * that the caller handles.
 */
'use strict';

const MASTER = { useMasterKey: true };

// Columns written by the app under hidden names (see analysis/jobs.md, "Parse names hidden").
const K = {
  name: 's14',          // _User lookup(14): name
  gender: 's19',        // _User lookup(19): gender flag
  age: 's18',           // _User lookup(18): age
  photo: 's25',         // _User lookup(25): profile photo pointer
  pvMarked: 's98',      // ProfileView lookup(98): marked (new view) flag
  pvViewed: 's99',      // ProfileView lookup(99): the viewed user
  pvViewer: 's100',     // ProfileView lookup(100): the viewer
  pvAt: 's129',         // ProfileView lookup(129): timestamp
  searchWrap: 's116',   // lookup(116): key the search params are nested under
  searchKeyword: 's14',
  searchMaxAge: 's114',
  searchMinAge: 's115',
  searchPlace: 's113',
  searchPremium: 's107',
  searchUserId: 's108',
  searchNewest: 's109',
  feedId: 's106',       // _User lookup(106): the id getTCFeedAndroid's users are read back by
  viewerIds: 's20',     // lookup(20): ids sent to lookup(21)
  notifyType: 's112',   // lookup(112): type sent to lookup(111)
};

function userPointer(id) {
  const u = new Parse.User();
  u.id = id;
  return u;
}

function bool(v) {
  return v === true || v === 'true' || v === 1 || v === '1';
}

function escapeRegex(s) {
  return String(s).replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
}

async function userFields() {
  try {
    const schema = await new Parse.Schema('_User').get(MASTER);
    return new Set(Object.keys(schema.fields || {}));
  } catch (e) {
    return new Set();
  }
}

// Adds a constraint only when the column exists, so a fresh database (no user has the column
// yet) answers an empty or unfiltered list instead of a SQL error.
function when(fields, key, fn) {
  if (fields.has(key)) fn();
}

async function findUsers(query) {
  // User rows are read without the master key, so emails and private fields stay hidden.
  return query.find();
}

// systemDate: ServerClock casts the result to java.util.Date. Parse encodes a JS Date as
// {__type: "Date", iso}, which the SDK decodes to a Date.
Parse.Cloud.define('systemDate', () => new Date());

// push: the app asks the server to notify a user (receiver/type/data) or a channel (channel/data).
// No push service is configured here: the request is recorded in PushLog and acknowledged.
async function recordPush(request, fields) {
  const row = new Parse.Object('PushLog');
  for (const [k, v] of Object.entries(fields)) if (v !== undefined && v !== null) row.set(k, v);
  if (request.user) row.set('sender', request.user);
  await row.save(null, MASTER);
  return row;
}

Parse.Cloud.define('push', async (request) => {
  const p = request.params || {};
  const fields = { function: 'push', type: p.type, channel: p.channel, data: p.data };
  if (p.receiver) fields.receiver = userPointer(String(p.receiver));
  await recordPush(request, fields);
  return 'ok';
});

// lookup(111): notification push with params s112 (type), s19, appName. Recorded like push.
Parse.Cloud.define('s111', async (request) => {
  const p = request.params || {};
  await recordPush(request, {
    function: 's111',
    type: p[K.notifyType] !== undefined ? String(p[K.notifyType]) : undefined,
    payload: p,
  });
  return 'ok';
});

// lookup(110): user search and stream feed. Params nested under s116: s19 wanted gender flag,
// s14 keyword, s115 min age, s114 max age, s113 place details JSON, s107 premium, s108 caller id,
// s109 newest-first. Callers cast the result to ArrayList<ParseUser>.
Parse.Cloud.define('s110', async (request) => {
  const raw = request.params || {};
  const p = raw[K.searchWrap] && typeof raw[K.searchWrap] === 'object' ? raw[K.searchWrap] : raw;
  const fields = await userFields();
  const q = new Parse.Query(Parse.User);
  if (p[K.gender] !== undefined) when(fields, K.gender, () => q.equalTo(K.gender, bool(p[K.gender])));
  if (p[K.searchKeyword]) when(fields, K.name, () => q.matches(K.name, escapeRegex(p[K.searchKeyword]), 'i'));
  const minAge = parseInt(p[K.searchMinAge], 10);
  const maxAge = parseInt(p[K.searchMaxAge], 10);
  if (minAge > 0) when(fields, K.age, () => q.greaterThanOrEqualTo(K.age, minAge));
  if (maxAge > 0) when(fields, K.age, () => q.lessThanOrEqualTo(K.age, maxAge));
  if (p[K.searchPlace]) {
    // The place is Google place details; match the country code against the user's fromISO.
    try {
      const place = typeof p[K.searchPlace] === 'string' ? JSON.parse(p[K.searchPlace]) : p[K.searchPlace];
      const country = (place.address_components || []).find((c) => (c.types || []).includes('country'));
      if (country && country.short_name) when(fields, 'fromISO', () => q.equalTo('fromISO', country.short_name));
    } catch (e) {
      // An unreadable place filters nothing.
    }
  }
  if (p[K.searchUserId]) q.notEqualTo('objectId', String(p[K.searchUserId]));
  when(fields, 'accountStatus', () => q.notEqualTo('accountStatus', 99));
  when(fields, K.photo, () => q.include(K.photo));
  if (bool(p[K.searchNewest])) q.descending('createdAt');
  else q.descending('updatedAt');
  q.limit(200);
  return findUsers(q);
});

// getTCFeedAndroid: params isFemale, userId, ... The caller reads a list of maps and takes the
// ParseUser under "user" from each. Users whose gender flag (column s19) is the opposite of the
// caller's; users without the flag are not members.
Parse.Cloud.define('getTCFeedAndroid', async (request) => {
  const p = request.params || {};
  const fields = await userFields();
  if (!fields.has(K.gender)) return [];
  let own = bool(p.isFemale);
  if (p.userId) {
    const me = await new Parse.Query(Parse.User).get(String(p.userId)).catch(() => null);
    if (me && me.get(K.gender) !== undefined) own = bool(me.get(K.gender));
  }
  const q = new Parse.Query(Parse.User);
  q.equalTo(K.gender, !own);
  if (p.userId) q.notEqualTo('objectId', String(p.userId));
  when(fields, 'accountStatus', () => q.notEqualTo('accountStatus', 99));
  when(fields, K.photo, () => q.include(K.photo));
  q.descending('updatedAt');
  q.limit(200);
  const users = await findUsers(q);
  // The app then reads the users back by the ids it took from this answer, under the hidden
  // column lookup(106) (token s106): each user carries its own id there.
  const unmarked = users.filter((user) => user.get(K.feedId) !== user.id);
  unmarked.forEach((user) => user.set(K.feedId, user.id));
  await Parse.Object.saveAll(unmarked, MASTER);
  return users.map((user) => ({ user }));
});

// getProfileViewList: params userId. The caller casts to List<ParseViewedUserObject>: the
// ProfileView rows whose viewed user (s99) is userId, with the viewer (s100) included.
Parse.Cloud.define('getProfileViewList', async (request) => {
  const p = request.params || {};
  const id = p.userId || (request.user && request.user.id);
  if (!id) return [];
  const q = new Parse.Query('ProfileView');
  q.equalTo(K.pvViewed, userPointer(String(id)));
  q.include(K.pvViewer);
  q.descending('updatedAt');
  q.limit(500);
  return q.find(MASTER);
});

// lookup(21): the ProfileViews screen reports the entries the user has now seen (ids under s20).
// The ids are matched against ProfileView object ids and viewer ids of the caller's rows, and the
// marked flag (s98) is cleared on them.
Parse.Cloud.define('s21', async (request) => {
  const p = request.params || {};
  const ids = (Array.isArray(p[K.viewerIds]) ? p[K.viewerIds] : []).map(String);
  if (ids.length === 0) return 0;
  const byId = new Parse.Query('ProfileView');
  byId.containedIn('objectId', ids);
  const queries = [byId];
  if (request.user) {
    const byViewer = new Parse.Query('ProfileView');
    byViewer.equalTo(K.pvViewed, request.user);
    byViewer.containedIn(K.pvViewer, ids.map(userPointer));
    queries.push(byViewer);
  }
  const rows = await Parse.Query.or(...queries).limit(1000).find(MASTER);
  rows.forEach((row) => row.set(K.pvMarked, false));
  await Parse.Object.saveAll(rows, MASTER);
  return rows.length;
});

// getFreeOpenTok: CallManager reads the String values sessionId, token and apiKey from a map.
// Fresh values are generated for each call (there is no video service behind them here).
Parse.Cloud.define('getFreeOpenTok', async (request) => {
  const crypto = require('crypto');
  const p = request.params || {};
  const sessionId = 'local_session_' + crypto.randomUUID();
  const token = 'T1==' + crypto.randomBytes(24).toString('base64');
  const apiKey = 'local-api-key';
  const row = new Parse.Object('VideoSession');
  row.set('sessionId', sessionId);
  if (p.user_id) row.set('user', userPointer(String(p.user_id)));
  await row.save(null, MASTER);
  return { sessionId, token, apiKey };
});

// Fashion interests. The app's user column for them is unknown; this stand-in keeps them as
// arrays on _User named after the categoryType ("brands" / "shows").
function categoryColumn(type) {
  return String(type).toLowerCase() === 'shows' ? 'shows' : 'brands';
}

// addDeleteUserCategoryElite: userId, categoryId, categoryType, action "add"/"delete".
Parse.Cloud.define('addDeleteUserCategoryElite', async (request) => {
  const p = request.params || {};
  if (!p.userId || !p.categoryId) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'userId and categoryId are required');
  const user = await new Parse.Query(Parse.User).get(String(p.userId), MASTER);
  const col = categoryColumn(p.categoryType);
  if (p.action === 'add') user.addUnique(col, String(p.categoryId));
  else user.remove(col, String(p.categoryId));
  await user.save(null, MASTER);
  return 'ok';
});

// searchCategoryElite: users of the other gender who added categoryId. Result: list of ParseUser.
Parse.Cloud.define('searchCategoryElite', async (request) => {
  const p = request.params || {};
  const fields = await userFields();
  const col = categoryColumn(p.categoryType);
  if (!p.categoryId || !fields.has(col)) return [];
  const q = new Parse.Query(Parse.User);
  q.containsAll(col, [String(p.categoryId)]);
  if (p.userId) q.notEqualTo('objectId', String(p.userId));
  when(fields, K.gender, () => q.equalTo(K.gender, !bool(p.isFemale)));
  when(fields, K.photo, () => q.include(K.photo));
  q.limit(200);
  return findUsers(q);
});

// cloudClubberMatch2 (PG flavour only): male, female, type like/message/reject. The caller reads
// whatUsed (Integer) and pair (Pair). The Pair row is found or created and its status set.
Parse.Cloud.define('cloudClubberMatch2', async (request) => {
  const p = request.params || {};
  if (!p.male || !p.female) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'male and female are required');
  const q = new Parse.Query('Pair');
  q.equalTo('male', userPointer(String(p.male)));
  q.equalTo('female', userPointer(String(p.female)));
  let pair = await q.first(MASTER);
  if (!pair) {
    pair = new Parse.Object('Pair');
    pair.set('male', userPointer(String(p.male)));
    pair.set('female', userPointer(String(p.female)));
  }
  pair.set('status', p.type === 'reject' ? -1 : 1);
  pair.set('lastAction', String(p.type || ''));
  await pair.save(null, MASTER);
  return { whatUsed: 0, pair };
});

// ---- Payments: no payment provider here. Nothing is ever paid or active. ----
function unpaid(what) {
  return () => {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, what + ': payments are not available on this server');
  };
}

// securionPayAndroidCreate: caller reports e == null as success, so this always fails. Its message
// is SecurionPay's error JSON, which McPaymentForm maps by code: the card checks SecurionPay makes
// first (number by Luhn, expiry month, CVC), and for a well-formed card card_declined (unpaid).
function luhn(digits) {
  let sum = 0;
  for (let i = 0; i < digits.length; i++) {
    let d = Number(digits[digits.length - 1 - i]);
    if (i % 2 === 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
    sum += d;
  }
  return digits.length >= 12 && sum % 10 === 0;
}
Parse.Cloud.define('securionPayAndroidCreate', (request) => {
  const p = request.params;
  const number = String(p.ccNumber || '').replace(/ /g, '');
  const month = Number(p.expMonth);
  let error = { type: 'card_error', code: 'card_declined', message: 'The card was declined.' };
  if (!/^[0-9]+$/.test(number) || !luhn(number)) {
    error = { type: 'card_error', code: 'invalid_number', param: 'number', message: 'The card number is not a valid credit card number.' };
  } else if (!(month >= 1 && month <= 12)) {
    error = { type: 'card_error', code: 'invalid_expiry_month', param: 'expMonth', message: "The card's expiration month is invalid." };
  } else if (!/^[0-9]{3,4}$/.test(String(p.cvcCode || ''))) {
    error = { type: 'card_error', code: 'invalid_cvc', param: 'cvc', message: "The card's security code is invalid." };
  }
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, JSON.stringify(error));
});
// securionPayAndroidAutoExtend: caller only logs; there is nothing to extend.
Parse.Cloud.define('securionPayAndroidAutoExtend', () => ({ extended: false, status: 'unpaid' }));
// securionPayAndroidCancelSubscription: there is no subscription to cancel.
Parse.Cloud.define('securionPayAndroidCancelSubscription', unpaid('securionPayAndroidCancelSubscription'));
// securionpayIsSubscriptionActive: caller reads a Boolean.
Parse.Cloud.define('securionpayIsSubscriptionActive', () => false);
// createSecurionCustomerGlobal: caller reads productList, a checkout request per plan, which the
// payment page takes to the outside checkout. It charges nothing and grants nothing.
Parse.Cloud.define('createSecurionCustomerGlobal', (request) => {
  const plans = request.params.product_list || [];
  return { productList: plans.map((planId) => ({ planId, checkoutData: `checkout-${planId}-${request.params.userId}` })) };
});
// clubberAndroidPurchase: a Google Play purchase cannot be verified here.
Parse.Cloud.define('clubberAndroidPurchase', unpaid('clubberAndroidPurchase'));
// clubberReceipt2: a receipt cannot be verified here.
Parse.Cloud.define('clubberReceipt2', unpaid('clubberReceipt2'));
// A new member starts active: the app reads accountStatus (99 deleted, 70 and up not listed as a
// chat opponent, 1 active) but never writes it at sign-up.
Parse.Cloud.beforeSave(Parse.User, (request) => {
  if (!request.original && request.object.get('accountStatus') === undefined) request.object.set('accountStatus', 1);
});
