// Stand-in for the outside search services the app calls over plain HTTP: Foursquare venue
// search (/v2/venues/search), Google Places autocomplete (/maps/api/place/autocomplete/json) and
// the app backend's place search (/api/google/autocomplete, /api/google/getplace), and the password
// reset service (/lostpassword: answers whether the address has an account; no mail is sent here).
// The app finds it through the Settings row (foursquareSearchUrl, placesAutocompleteUrl in
// server/seed.json). It answers from data.json by the query it is given, in the JSON shape the
// app reads (VenueSearchResponse; the "predictions" array of PlaceAutocompleteAdapter).
// Port: VENUES_PORT (1338). Started by server/start.sh.
'use strict';

const http = require('node:http');
const path = require('node:path');
const data = require(path.join(__dirname, 'data.json'));

const port = parseInt(process.env.VENUES_PORT || '1338', 10);

// Metres between two points (haversine).
function distance(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 +
    Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lng2 - lng1) * rad / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}

function contains(text, part) {
  return text.toLowerCase().includes(part.trim().toLowerCase());
}

// query: part of the name; ll with radius (metres): around a point; near: a place description
// that names the venue's city; limit: at most that many, nearest first when ll is given.
function searchVenues(params) {
  const query = params.get('query') || '';
  const near = params.get('near') || '';
  const ll = (params.get('ll') || '').split(',').map(Number);
  const radius = Number(params.get('radius') || 0);
  const limit = Number(params.get('limit') || 10);
  let venues = data.venues.filter((v) => contains(v.name, query) && (!near || contains(near, v.city)));
  if (ll.length === 2 && !ll.some(isNaN)) {
    venues = venues.map((v) => ({ v, d: distance(ll[0], ll[1], v.lat, v.lng) }))
      .filter((x) => radius <= 0 || x.d <= radius)
      .sort((x, y) => x.d - y.d)
      .map((x) => x.v);
  }
  return {
    meta: { code: 200 },
    response: {
      venues: venues.slice(0, limit).map((v) => ({ id: v.id, name: v.name, categories: { names: v.categories } })),
    },
  };
}

function autocomplete(params) {
  const input = params.get('input') || '';
  return { status: 'OK', predictions: data.places.filter((p) => input && contains(p.description, input)) };
}

// The app's own place backend (RequestManager, Settings placesBackendUrl): autocomplete answers
// {data: [{main_text, place_id}]}, getplace answers a place's Google details under data.place_data.
function backendAutocomplete(params) {
  const keyword = params.get('keyword') || '';
  const found = data.places.filter((p) => keyword && contains(p.description, keyword));
  return { data: found.map((p) => ({ main_text: p.description, place_id: p.place_id })) };
}

// The app finds the country among the address components by a hidden type name (its string 36);
// like the hidden-string stand-in, that name is SC_36 when set, else the opaque token s36.
// EditYourInformation looks for the plain type 'country', which Google lists too.
const countryType = process.env.SC_36 || 's36';

function backendPlace(params) {
  const place = data.places.find((p) => p.place_id === params.get('place_id'));
  if (!place) return undefined;
  const result = {
    formatted_address: place.description,
    geometry: { location: { lat: place.lat, lng: place.lng } },
    address_components: [{ long_name: place.country, short_name: place.iso, types: [countryType, 'country', 'political'] }],
  };
  return { data: { place_data: { status: 'OK', result } } };
}

// The reset service: looks the address up on the local Parse server with the master key.
async function lostPassword(params) {
  const parse = require(path.join(__dirname, '../../server/config'));
  const where = encodeURIComponent(JSON.stringify({ email: params.get('email') }));
  const reply = await fetch(`${parse.serverURL}/classes/_User?where=${where}&limit=1`, {
    headers: { 'X-Parse-Application-Id': parse.appId, 'X-Parse-Master-Key': parse.masterKey },
  });
  const found = (await reply.json()).results || [];
  return found.length ? { status: true } : { status: false, message: 'No account uses this address.' };
}

http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let body;
  if (url.pathname === '/lostpassword') body = await lostPassword(url.searchParams).catch(() => null);
  else if (url.pathname === '/v2/venues/search') body = searchVenues(url.searchParams);
  else if (url.pathname === '/maps/api/place/autocomplete/json') body = autocomplete(url.searchParams);
  else if (url.pathname === '/api/google/autocomplete') body = backendAutocomplete(url.searchParams);
  else if (url.pathname === '/api/google/getplace') body = backendPlace(url.searchParams);
  res.writeHead(body ? 200 : 404, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body || { meta: { code: 404 } }));
}).listen(port, '127.0.0.1', () => console.log(`venues stand-in on http://127.0.0.1:${port}`));
