// Stand-in for the customer-service backend (HTTP API) and the push server (socket.io 2.x)
// that the Android chat SDK talks to, used by the SDK's tests and example app.
// Both are served on one port (env PORT, default 4000; 0 picks a free one). Data is kept in memory only.
'use strict';

const http = require('http');
const crypto = require('crypto');
const path = require('path');
const socketio = require('socket.io');

const TOKEN_SECRET = 'TOKEN_SECRET_PLACEHOLDER';
const JSON_TYPE = 'application/json; charset=utf-8';
const MIME = {
  '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif', '.webp': 'image/webp',
  '.mp3': 'audio/mpeg', '.amr': 'audio/amr', '.aac': 'audio/aac', '.m4a': 'audio/mp4', '.wav': 'audio/wav',
  '.mp4': 'video/mp4', '.3gp': 'video/3gpp', '.txt': 'text/plain; charset=utf-8', '.json': JSON_TYPE,
};

const messages = new Map(); // `${appid}|${userId}` -> [Message] in stored order
const autoReplies = []; // [{keyword, reply}]
const customers = {}; // openId -> UserInfo (+ namespace)
const acked = []; // acknowledged push ids
const noOffline = new Set(); // socket user keys that keep no offline pushes
const offline = new Map(); // socket user key -> [ReceivePush]
const lastNamespace = new Map(); // socket user key -> namespace it last connected with
const files = new Map(); // stored name -> Buffer
const sockets = new Map(); // socket user key -> Set of connected sockets
let messageSeq = 0;
let pushSeq = 0;
let fileSeq = 0;

function send(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': JSON_TYPE, 'Content-Length': body.length });
  res.end(body);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function storeMessage(appid, userId, fields) {
  const msg = Object.assign({ id: ++messageSeq }, fields);
  const key = `${appid}|${userId}`;
  if (!messages.has(key)) messages.set(key, []);
  messages.get(key).push(msg);
  return msg;
}

function signed(q) {
  const t = q.get('timestamp');
  const expected = crypto.createHash('md5').update(`${t}${TOKEN_SECRET}`).digest('hex');
  return Boolean(t) && q.get('token') === expected;
}

// Returns the first part of a multipart/form-data body that carries a filename, as {filename, data}.
function firstFilePart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(contentType || '');
  if (!m) return null;
  const delim = Buffer.from(`--${m[1] || m[2]}`);
  const next = Buffer.concat([Buffer.from('\r\n'), delim]);
  let pos = buf.indexOf(delim);
  while (pos >= 0) {
    const start = pos + delim.length;
    if (buf.slice(start, start + 2).toString() === '--') break;
    const headEnd = buf.indexOf('\r\n\r\n', start);
    const end = headEnd < 0 ? -1 : buf.indexOf(next, headEnd + 4);
    if (end < 0) break;
    const fn = /filename="([^"]*)"|filename=([^;\r\n]*)/i.exec(buf.slice(start, headEnd).toString('utf8'));
    if (fn) return { filename: fn[1] !== undefined ? fn[1] : fn[2].trim(), data: buf.slice(headEnd + 4, end) };
    pos = end + 2;
  }
  return null;
}

function pushToUser(key, messageVo) {
  const push = { id: ++pushSeq, namespace: null, room: key, sendDate: Date.now(), pushData: { pushType: 1, nodeRoom: key, messageVo } };
  const live = [...(sockets.get(key) || [])];
  for (const s of live) s.emit('push', Object.assign({}, push, { namespace: s.nsp.name.slice(1) }));
  if (live.length === 0 && !noOffline.has(key)) {
    if (!offline.has(key)) offline.set(key, []);
    offline.get(key).push(Object.assign(push, { namespace: lastNamespace.get(key) || null }));
  }
  return { id: push.id, delivered: live.length };
}

const routes = {
  async 'POST /open/mobileChat/query'(b) {
    const page = (b && b.pageInfo) || {};
    const size = Math.max(1, parseInt(page.pageSize, 10) || 10);
    const num = Math.max(1, parseInt(page.pageNumber, 10) || 1);
    const all = (messages.get(`${b.authorizerAppid}|${b.fromUserName}`) || []).slice()
      .sort((x, y) => y.createDate - x.createDate || y.id - x.id);
    const pages = Math.ceil(all.length / size);
    return [200, {
      pageNum: num, pageSize: size, total: all.length, pages, isFirstPage: num === 1, isLastPage: num >= pages,
      list: all.slice((num - 1) * size, num * size),
    }];
  },

  async 'POST /open/mobileChat/receive'(b) {
    if (!b.fromUserName) return [200, { success: false, msg: 'fromUserName is required' }];
    if (!b.msgType) return [200, { success: false, msg: 'msgType is required' }];
    const msg = storeMessage(b.authorizerAppid, b.fromUserName, {
      senderType: 1, messageType: b.msgType, messageContent: b.content == null ? null : b.content,
      messageUrl: b.url || null, duration: Number(b.duration) || 0, createDate: Date.now(),
    });
    const rule = b.msgType === 'text' && typeof b.content === 'string'
      ? autoReplies.find((r) => b.content.includes(r.keyword)) : null;
    const reply = rule ? storeMessage(b.authorizerAppid, b.fromUserName, {
      senderType: 2, messageType: 'text', messageContent: rule.reply, messageUrl: null, duration: 0,
      createDate: Math.max(Date.now(), msg.createDate + 1),
    }) : null;
    return [200, { success: true, msg: 'ok', reply }];
  },

  async 'POST /open/upload'(buf, req, q) {
    if (!signed(q)) return [403, { success: false, msg: 'bad token' }];
    const part = firstFilePart(buf, req.headers['content-type']);
    if (!part) return [400, { success: false, msg: 'no file' }];
    const base = (part.filename.split(/[\\/]/).pop() || 'file').replace(/[^\w.-]/g, '_');
    const stored = `${++fileSeq}_${base}`;
    files.set(stored, part.data);
    return [200, [{ url: `files/${stored}` }]];
  },

  async 'POST /open/customer/update'(b, req, q) {
    if (!signed(q)) return [403, { success: false, msg: 'bad token' }];
    if (!b.openId) return [200, { success: false, msg: 'no openId' }];
    customers[b.openId] = Object.assign({}, b, { namespace: q.get('namespace') });
    return [200, { success: true, msg: 'ok' }];
  },

  async 'POST /agent/send'(b) {
    if (!b.appid || !b.userId) return [200, { success: false, msg: 'appid and userId are required' }];
    const msg = storeMessage(b.appid, b.userId, Object.assign({
      senderType: b.senderType == null ? 2 : Number(b.senderType), messageType: b.msgType || 'text',
      messageContent: b.content == null ? null : b.content, messageUrl: b.url || null,
      duration: Number(b.duration) || 0, createDate: Date.now(),
    }, b.avatar ? { avatar: b.avatar } : {}));
    const result = pushToUser(`h-${b.userId}-${b.appid}`, msg);
    return [200, Object.assign({ success: true }, result)];
  },

  async 'POST /agent/autoreply'(b) {
    if (!b.keyword) return [200, { success: false, msg: 'keyword is required' }];
    autoReplies.push({ keyword: String(b.keyword), reply: b.reply == null ? '' : String(b.reply) });
    return [200, { success: true }];
  },

  async 'GET /agent/state'() {
    const connected = [];
    for (const [key, set] of sockets) {
      for (const s of set) {
        const hq = s.handshake.query;
        connected.push({ key, namespace: s.nsp.name.slice(1), uuid: hq.uuid || null, platform: hq.platform || null });
      }
    }
    const pending = {};
    for (const [key, list] of offline) pending[key] = list.length;
    return [200, { customers, acked, noOffline: [...noOffline], offline: pending, connected }];
  },
};

const server = http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, 'http://localhost');
    const pathname = url.pathname.replace(/\/{2,}/g, '/');
    if (req.method === 'GET' && pathname.startsWith('/files/')) {
      const name = decodeURIComponent(pathname.slice('/files/'.length));
      if (!files.has(name)) return send(res, 404, { success: false, msg: 'not found' });
      const data = files.get(name);
      res.writeHead(200, { 'Content-Type': MIME[path.extname(name).toLowerCase()] || 'application/octet-stream', 'Content-Length': data.length });
      return res.end(data);
    }
    const route = routes[`${req.method} ${pathname}`];
    if (!route) return send(res, 404, { success: false, msg: 'not found' });
    const buf = await readBody(req);
    let body = buf;
    if (pathname !== '/open/upload' && req.method === 'POST') {
      try {
        body = buf.length ? JSON.parse(buf.toString('utf8')) : {};
      } catch (e) {
        return send(res, 400, { success: false, msg: 'bad json' });
      }
      if (!body || typeof body !== 'object') body = {};
    }
    const [status, answer] = await route(body, req, url.searchParams);
    send(res, status, answer);
  } catch (e) {
    send(res, 500, { success: false, msg: String((e && e.message) || e) });
  }
});

const io = socketio(server, { serveClient: false });
io.of(/^\/[^/]+$/).on('connection', (socket) => {
  const query = socket.handshake.query || {};
  const key = String(query.userid || '');
  if (!sockets.has(key)) sockets.set(key, new Set());
  sockets.get(key).add(socket);
  lastNamespace.set(key, socket.nsp.name.slice(1));
  socket.emit('ok', { userid: key });
  const kept = offline.get(key);
  if (kept && kept.length) {
    offline.delete(key);
    socket.emit('offlineMessage', kept);
  }

  socket.on('ackPush', (data) => {
    if (data && data.id != null) acked.push(data.id);
  });
  socket.on('info', (data, ack) => {
    if (data && data.leaveMessage === false) {
      noOffline.add(key);
      offline.delete(key);
    } else if (data && data.leaveMessage === true) {
      noOffline.delete(key);
    }
    if (typeof ack === 'function') ack({ success: true });
  });
  socket.on('disconnect', () => {
    const set = sockets.get(key);
    if (set) set.delete(socket);
    if (set && set.size === 0) sockets.delete(key);
  });
});

server.listen(Number(process.env.PORT || 4000), () => {
  console.log(`wsk stub listening on ${server.address().port}`);
});
