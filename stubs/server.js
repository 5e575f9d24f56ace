'use strict';
/*
 * Stand-in for the app's REST API server (the real one can't be had here):
 * keeps users, OTPs, tokens, entry logs, meet logs and pictures in memory.
 * Start: node stubs/server.js <port|0> <seed-users.json> <tag-images-dir>
 *
 * Stdout (one line per event): "LISTENING <port>", "OTP <phone> <code>",
 * "STORED <kind> <json>" with kind user|profession|picture|entrylog|notes|meetlog.
 */
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const [portArg, seedFile, tagDir] = process.argv.slice(2);
const newId = () => crypto.randomBytes(12).toString('hex');
const users = JSON.parse(fs.readFileSync(seedFile, 'utf8')).map((u) => ({
  ...u, _id: u._id || newId(),
  pic_is_validated: u.pic_is_validated ?? '0', aadhar_is_validated: u.aadhar_is_validated ?? '0',
}));
const otps = new Map();     // phone -> latest code (string)
const tokens = new Map();   // token -> user
const pictures = new Map(); // user _id -> Buffer
const entryLogs = [];
const meetLogs = [];

const byPhone = (phone) => users.find((u) => phone != null && String(u.phone) === String(phone));
const stored = (kind, rec) => console.log(`STORED ${kind} ${JSON.stringify(rec)}`);
const sendOtp = (phone) => {
  const code = String(crypto.randomInt(1000, 10000));
  otps.set(String(phone), code);
  console.log(`OTP ${phone} ${code}`);
};
const giveToken = (user) => {
  const t = crypto.randomBytes(16).toString('hex');
  return tokens.set(t, user), t;
};
const pad = (n) => String(n).padStart(2, '0');
const localDay = (iso) => {
  const d = new Date(iso);
  return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
};
// createdAt is India wall-clock time with its offset, e.g. "2026-12-16T23:55:00.000+05:30".
const indiaNow = () => new Date(Date.now() + 330 * 60000).toISOString().replace('Z', '+05:30');
const ok = (o) => [200, { success: true, ...o }];
const fail = (message, status = 200) => [status, { success: false, message }];
const isDay = (s) => typeof s === 'string' && /^\d{4}-\d{2}-\d{2}$/.test(s);

function send(res, status, obj) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(obj));
}
function sendJpeg(res, buf) {
  if (!buf) return send(res, 404, { success: false, message: 'Not found' });
  res.writeHead(200, { 'Content-Type': 'image/jpeg' });
  res.end(buf);
}

// Splits a multipart body (Buffer) into [{name, data}] without decoding the data.
function parseMultipart(body, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!m) return [];
  const delim = Buffer.from('--' + (m[1] || m[2]).trim());
  const at = (i, s) => body.toString('latin1', i, i + s.length) === s;
  const parts = [];
  for (let pos = body.indexOf(delim); pos !== -1;) {
    const start = pos + delim.length + (at(pos + delim.length, '\r\n') ? 2 : 0);
    const next = body.indexOf(delim, start);
    if (next === -1) break;
    const hEnd = body.indexOf('\r\n\r\n', start);
    if (hEnd !== -1 && hEnd < next) {
      const name = /name="([^"]*)"/i.exec(body.toString('utf8', start, hEnd));
      parts.push({ name: name && name[1], data: body.subarray(hEnd + 4, at(next - 2, '\r\n') ? next - 2 : next) });
    }
    pos = next;
  }
  return parts;
}

// [method, path regex, needs auth, handler -> [status, body] (or undefined when it answered itself)]
const routes = [
  ['POST', /^\/v1\/users\/login$/, false, ({ b }) => {
    const u = byPhone(b.phone);
    if (!u || b.password == null || String(u.password) !== String(b.password)) return fail('Invalid phone or password');
    return ok({ token: giveToken(u), user: { _id: u._id, name: u.name } });
  }],
  ['POST', /^\/v1\/users$/, false, ({ b }) => {
    if (b.phone == null || b.phone === '') return fail('Phone is required');
    if (b.password !== b.password_confirmation) return fail('Passwords do not match');
    if (byPhone(b.phone)) return fail('Mobile number already registered');
    const u = { _id: newId(), name: b.name, phone: b.phone, password: b.password, pic_is_validated: '0', aadhar_is_validated: '0' };
    users.push(u);
    stored('user', u);
    sendOtp(u.phone);
    return ok({ user: { _id: u._id, name: u.name, phone: u.phone } });
  }],
  ['POST', /^\/v1\/users\/resendOTP$/, false, ({ b }) => {
    const u = byPhone(b.phone);
    if (!u) return fail('User not found');
    sendOtp(u.phone);
    return ok();
  }],
  ['POST', /^\/v1\/users\/validateOTP$/, false, ({ b }) => {
    const u = byPhone(b.phone);
    const code = u && otps.get(String(u.phone));
    if (!code || b.otp_generated == null || String(b.otp_generated) !== code) return fail('Invalid OTP');
    otps.delete(String(u.phone));
    if (typeof b.name === 'string' && b.name !== '' && u.name === 'no_name') {
      u.name = b.name;
      stored('user', u);
    }
    return ok({ token: giveToken(u), user: { _id: u._id, name: u.name, phone: u.phone } });
  }],
  ['POST', /^\/v1\/users\/GateAdmingetUserDetailByPhone$/, true, ({ b }) => {
    const u = byPhone(b.phone);
    if (!u) return fail('User not found');
    return ok({ user: { _id: u._id, name: u.name, phone: u.phone, pic_is_validated: u.pic_is_validated } });
  }],
  ['POST', /^\/v1\/users\/upload_pic$/, true, ({ raw, req }) => {
    const parts = parseMultipart(raw, req.headers['content-type']);
    const phonePart = parts.find((p) => p.name === 'phone');
    const file = parts.find((p) => p.name === 'imageFile');
    const u = phonePart && byPhone(phonePart.data.toString('utf8').trim());
    if (!u) return fail('User not found', 400);
    if (!file) return fail('No imageFile given', 400);
    pictures.set(u._id, Buffer.from(file.data));
    stored('picture', { phone: u.phone, _id: u._id, bytes: file.data.length });
    return ok();
  }],
  ['GET', /^\/v1\/profile_images\/([^/]+)\.jpg$/, false, ({ res, m }) => { sendJpeg(res, pictures.get(m[1])); }],
  ['GET', /^\/v1\/tag_images\/([^/]+\.jpg)$/, false, ({ res, m }) => {
    const file = path.join(tagDir, path.basename(m[1]));
    sendJpeg(res, fs.existsSync(file) && fs.statSync(file).isFile() ? fs.readFileSync(file) : null);
  }],
  ['GET', /^\/v1\/users$/, true, ({ me }) => {
    const user = { _id: me._id, name: me.name, phone: me.phone, access: Array.isArray(me.access) ? me.access : [] };
    for (const k of ['profession', 'profession_details', 'permissions']) if (me[k] != null) user[k] = me[k];
    return ok({ user });
  }],
  ['POST', /^\/v1\/users\/updateProfession$/, true, ({ b, me }) => {
    for (const k of ['profession', 'profession_details', 'latitude', 'longitude']) me[k] = b[k];
    stored('profession', me);
    return ok();
  }],
  ['POST', /^\/v1\/users\/getAllByProfession$/, true, ({ b }) => {
    const profiles = users.filter((u) => u.profession != null && u.profession === b.profession).map((u) => ({
      _id: u._id, name: u.name, phone: u.phone,
      profession_details: u.profession_details ?? '', aadhar_is_validated: u.aadhar_is_validated,
    }));
    return ok({ profiles });
  }],
  ['POST', /^\/v1\/EntryLog$/, true, ({ b }) => {
    if (b.company_id == null || b.company_id === '') return fail('company_id is required');
    const log = { _id: newId(), createdAt: indiaNow() };
    for (const k of ['company_id', 'user_id', 'name', 'phone', 'user_access', 'latitude', 'longitude']) log[k] = b[k];
    if (b.notes != null) log.notes = b.notes;
    entryLogs.push(log);
    stored('entrylog', log);
    return ok({ entry_log: log });
  }],
  ['POST', /^\/v1\/EntryLog\/getAllByCompanyIDInDateRange\/([^/]+)$/, true, ({ b, m }) => {
    if (!isDay(b.start_date) || !isDay(b.end_date)) return fail('Invalid date range');
    const entry_logs = entryLogs.filter((l) => String(l.company_id) === m[1]
      && localDay(l.createdAt) >= b.start_date && localDay(l.createdAt) <= b.end_date).map((l) => {
      const o = { _id: l._id, createdAt: l.createdAt, name: l.name, phone: l.phone, user_id: l.user_id };
      if (l.notes != null) o.notes = l.notes;
      return o;
    });
    return ok({ entry_logs });
  }],
  ['POST', /^\/v1\/EntryLog\/([^/]+)$/, true, ({ b, m }) => {
    const log = entryLogs.find((l) => l._id === m[1]);
    if (!log) return fail('Entry log not found', 404);
    log.notes = b.notes;
    stored('notes', log);
    return ok({ entry_log: log });
  }],
  ['POST', /^\/v1\/MeetLog$/, true, ({ b }) => {
    const log = { _id: newId(), createdAt: indiaNow() };
    for (const k of ['f_uid', 's_uid', 'f_ph', 's_ph', 'latitude', 'longitude']) log[k] = b[k];
    meetLogs.push(log);
    stored('meetlog', log);
    return ok({ meet_log: log });
  }],
];

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const raw = Buffer.concat(chunks);
    let p = req.url.split('?')[0];
    if (p.length > 1 && p.endsWith('/')) p = p.slice(0, -1);
    let m = null;
    const route = routes.find(([method, re]) => method === req.method && (m = re.exec(p)));
    if (!route) return send(res, 404, { success: false, message: 'Not found' });
    const me = route[2] ? tokens.get(String(req.headers.authorization || '').trim()) : null;
    if (route[2] && !me) return send(res, 401, { success: false, message: 'Unauthorized' });
    let b = {};
    const text = /multipart\//i.test(req.headers['content-type'] || '') ? '' : raw.toString('utf8').trim();
    if (text) {
      try { b = JSON.parse(text) || {}; } catch (e) {
        return send(res, 400, { success: false, message: 'Malformed JSON body: ' + e.message });
      }
    }
    try {
      const out = route[3]({ req, res, raw, b, m, me });
      if (out) send(res, out[0], out[1]);
    } catch (e) {
      send(res, 500, { success: false, message: 'Server error: ' + e.message });
    }
  });
});

server.listen(Number(portArg) || 0, '127.0.0.1', () => console.log(`LISTENING ${server.address().port}`));
