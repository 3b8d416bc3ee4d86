// Stand-in for the app's backend (REST and socket.io), for the example and tests on this machine.
// Listens on 127.0.0.1, port from PORT (default 3007; 0 picks a free one), and logs each request
// and event. /stand-in/* is its own control side, playing rider and dispatcher.
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const state = { connections: [], locations: [], acceptances: [], declines: [], refreshes: [] };
const newToken = () => crypto.randomBytes(16).toString('hex');
const expiry = ms => new Date(Date.now() + ms).toISOString();

function reply(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', chunk => (body += chunk));
  req.on('end', () => {
    console.log(req.method, req.url, body);
    let json = {};
    try { json = JSON.parse(body || '{}'); } catch (e) { /* not JSON: multipart */ }
    if (req.method === 'POST' && req.url === '/api/v3/user/refresh-token') {
      if (!json.refresh_token) return reply(res, 400, { message: 'refresh_token is required' });
      const tokens = { token: newToken(), refresh_token: newToken(),
        accessTokenExpiresIn: expiry(3600e3), refreshTokenExpiresIn: expiry(30 * 86400e3) };
      state.refreshes.push({ old_refresh_token: json.refresh_token, ...tokens });
      return reply(res, 200, tokens);
    }
    if (req.method === 'POST' && req.url === '/api/v3/driver/ride-share-accept-trip') {
      const bearer = /^Bearer (?!null$)(\S+)$/.exec(req.headers.authorization || '');
      if (!bearer) return reply(res, 401, { message: 'Unauthorized' });
      const tripId = (/name="trip_id"[\s\S]*?\r\n\r\n([^\r]+)\r\n/.exec(body) || [])[1];
      if (!tripId) return reply(res, 400, { message: 'trip_id is required' });
      const acceptance = { tripId, token: bearer[1], at: new Date().toISOString() };
      state.acceptances.push(acceptance);
      return reply(res, 200, { message: 'Trip accepted', ...acceptance });
    }
    if (req.method === 'GET' && req.url === '/stand-in/state') return reply(res, 200, state);
    if (req.method === 'POST' && req.url.startsWith('/stand-in/')) {
      const { driverId, ...payload } = json;
      const driver = io.to('driver:' + driverId);
      if (req.url === '/stand-in/trip') driver.emit('driver_' + driverId, payload);
      else if (req.url === '/stand-in/density') driver.emit('userDensity', payload);
      else if (req.url === '/stand-in/disconnect') driver.disconnectSockets();
      else return reply(res, 404, { message: 'Not found' });
      return reply(res, 200, { driverId });
    }
    reply(res, 404, { message: 'Not found' });
  });
});

const io = new Server(server, { allowEIO3: true });
io.on('connection', socket => {
  const { userId, token } = socket.handshake.query;
  console.log('connect', userId);
  state.connections.push({ userId, token });
  socket.join('driver:' + userId);
  socket.onAny((event, payload) => {
    console.log('event', event, JSON.stringify(payload));
    if (event === 'locationUpdate') state.locations.push(payload);
    else if (event.startsWith('trip_declined_')) state.declines.push({ userId, tripId: event.slice(14) });
  });
  socket.on('disconnect', reason => console.log('disconnect', userId, reason));
});

server.listen(Number(process.env.PORT ?? 3007), '127.0.0.1', () => {
  console.log('listening on ' + server.address().port);
});
