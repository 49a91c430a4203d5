// Stand-in for the app's backend (NOT the real server), for the Android app's tests and manual runs.
// Plain Node.js 20, no npm packages. Keeps per-account state in memory (lost on restart) and
// computes every answer from that state. Speaks what the app's data layer expects:
//   POST /api/auth/firebase               exchange an unsigned stand-in Firebase JWT for a `session` cookie
//   GET|POST /api/trpc/<procedure>        tRPC queries (GET ?input=) and mutations (POST body)
//   GET /api/recordings/<callId>.wav      generated WAV for a call that has a recording (cookie required)
//   GET /telegram/start/<code>            stands for pressing Start in Telegram; links the account
// Start: node stubs/backend/server.js --port 18080
'use strict';
const http = require('http');
const crypto = require('crypto');
const { URL } = require('url');

const argPort = process.argv.indexOf('--port');
let port = argPort > 0 ? Number(process.argv[argPort + 1]) : 18080;

const CREDIT = { pricePerCredit: 0.05, creditsPerMinute: 1, freeTrialCredits: 50, minPurchaseCredits: 100 };
const TRIAL = { name: 'Free trial', price: '0.00', paid: false, includedMinutes: 50, callLimit: 25 };
const TELEGRAM_TTL_MS = 15 * 60 * 1000;
const ERRORS = {
  BAD_REQUEST: [400, -32600], UNAUTHORIZED: [401, -32001], FORBIDDEN: [403, -32003],
  NOT_FOUND: [404, -32004], METHOD_NOT_SUPPORTED: [405, -32005], INTERNAL_SERVER_ERROR: [500, -32603],
};

const accounts = new Map(); // email -> account
const sessions = new Map(); // cookie value -> { account, sid }
const telegramCodes = new Map(); // code -> { account, expiresAt, used }

const hex = (bytes) => crypto.randomBytes(bytes).toString('hex');
const iso = (ms) => new Date(Math.floor(ms / 1000) * 1000).toISOString().replace('.000Z', 'Z');
const text = (v) => (typeof v === 'string' ? v.trim() : '');
const cap = (s) => s.charAt(0).toUpperCase() + s.slice(1);
const hashNum = (s) => crypto.createHash('sha256').update(s).digest().readUInt32BE(0);
const seconds = (call) => Math.max(0, Math.floor((Date.parse(call.endedAt) - Date.parse(call.startedAt)) / 1000));
const monthStart = (now) => Date.UTC(new Date(now).getUTCFullYear(), new Date(now).getUTCMonth(), 1);

class TrpcError extends Error {
  constructor(code, message) { super(message); this.code = code; }
}

// ── Call analysis: plain text rules over the transcript ("AI: ..." / "User: ..." lines) ──────────
const TOPICS = [
  ['Appointment', /\b(appointment|book|booked|schedule|scheduled|reschedule)\b/i],
  ['Pricing', /\b(quote|price|prices|cost|estimate|how much)\b/i],
  ['Repair', /\b(leak|leaking|drip|dripping|broken|repair|clogged?)\b/i],
  ['Opening hours', /\b(hours|open|closed)\b/i],
  ['Complaint', /\b(late|complaint|frustrated|unhappy|refund|disappointed)\b/i],
  ['Callback', /\bcall (me |you )?back\b/i],
  ['Emergency', /\b(urgent|asap|flood(ed|ing)?|burst)\b/i],
];
const POSITIVE = /\b(thanks|thank|great|perfect|wonderful|awesome|appreciate|happy|love|excellent)\b/gi;
const NEGATIVE = /\b(frustrated|angry|upset|terrible|awful|late|unhappy|disappointed|refund|complaint|worst|annoyed|still)\b/gi;
const REQUEST = /\b(need|want|like|looking|quote|book|schedule|can you|could you|what|when|how|calling|help)\b/i;

function analyze({ transcript, customerNumber, endedReason, duration }) {
  const callerLines = transcript.split('\n')
    .map((l) => l.match(/^\s*(user|customer|caller)\s*:\s*(.*)$/i)).filter(Boolean).map((m) => m[2]);
  const said = callerLines.join(' ');
  const sentences = callerLines.flatMap((l) => l.split(/(?<=[.?!])\s+/)).filter((s) => s.trim());
  const request = sentences.find((s) => REQUEST.test(s)) || sentences[0] || '';
  const leadName = (said.match(/(?:[Mm]y name is|[Tt]his is|I am|I'm)\s+([A-Z][a-z]+(?: [A-Z][a-z]+)?)/) || [])[1] || null;
  const leadEmail = (said.match(/[\w.+-]+@[\w-]+(?:\.[\w-]+)+/) || [])[0] || null;
  const leadAddress = (said.match(/\b\d+ (?:[A-Z][a-z]+ )+(?:Street|St|Avenue|Ave|Road|Rd|Lane|Ln|Drive|Dr|Boulevard|Blvd|Way|Court|Ct)\b/) || [])[0] || null;
  const keyTopics = TOPICS.filter(([, re]) => re.test(transcript)).map(([name]) => name);
  const pos = (said.match(POSITIVE) || []).length;
  const neg = (said.match(NEGATIVE) || []).length;
  const sentiment = neg > pos ? 'negative' : pos > neg && pos >= 2 ? 'positive' : 'neutral';
  let outcome = 'Question answered';
  if (!callerLines.length || /silence|voicemail|no-answer/.test(endedReason || '')) outcome = 'No conversation';
  else if (/\b(you're booked|booked|confirmed|scheduled for)\b/i.test(transcript)) outcome = 'Appointment booked';
  else if (keyTopics.includes('Callback')) outcome = 'Callback requested';
  else if (keyTopics.includes('Pricing')) outcome = 'Quote requested';
  const who = leadName || 'The caller';
  const actionItems = [];
  if (outcome === 'Callback requested') actionItems.push(`Call ${who === 'The caller' ? 'the caller' : who} back at ${customerNumber || 'their number'}`);
  if (outcome === 'Quote requested') actionItems.push(`Send an estimate to ${leadEmail || customerNumber || 'the caller'}`);
  if (outcome === 'Appointment booked') actionItems.push('Confirm the appointment the day before');
  if (keyTopics.includes('Complaint')) actionItems.push('Follow up on the complaint');
  if (keyTopics.includes('Repair') && outcome !== 'Appointment booked') actionItems.push('Schedule a repair visit');
  if (!actionItems.length) actionItems.push('No follow-up needed');
  const req = cap(request.replace(/^(hi|hello|hey|yes|sure|okay)[,!.]?\s+/i, '').trim());
  const length = duration ? ` (${Math.floor(duration / 60)}m ${duration % 60}s)` : '';
  const summary = callerLines.length
    ? `${who} called${length}: "${req}" Outcome: ${outcome.toLowerCase()}.`
    : `The caller did not say anything${length}.`;
  return { summary, sentiment, outcome, leadName, leadEmail, leadAddress, keyTopics, actionItems };
}

// ── Seeding a new account ──────────────────────────────────────────────────────────────────────
const CITIES = [['Austin', 'TX', '512'], ['Denver', 'CO', '303'], ['Portland', 'OR', '503']];
const TRANSCRIPTS = {
  booking: (b, a) => `AI: Thanks for calling ${b}, this is ${a}. How can I help you today?
User: Hi, my kitchen sink is leaking under the cabinet and I need someone to come take a look.
AI: I'm sorry to hear that. Can I get your name and address?
User: Sure, my name is Maria Lopez and I'm at 42 Oak Street.
AI: Thank you, Maria. We have an opening tomorrow at 10 AM. Would that work?
User: Perfect, that works great. Thanks so much!
AI: You're booked for tomorrow at 10 AM. Have a great day.`,
  quote: (b, a) => `AI: Thanks for calling ${b}, this is ${a}. How can I help?
User: Hello, I'd like to get a quote for replacing a water heater.
AI: Happy to help. Prices depend on the size of the tank. Can I take your details so we can send an estimate?
User: Yes, this is Tom Becker, you can email me at tom.becker@example.com.
AI: Got it, Tom. We'll email you an estimate today.
User: Great, thank you.`,
  complaint: (b, a) => `AI: Thanks for calling ${b}, this is ${a}. How can I help?
User: I'm calling because the technician was late yesterday and the faucet is still dripping.
AI: I'm very sorry about that. I'll make sure the team follows up with you.
User: I'm frustrated, honestly. Please have someone call me back today.
AI: Absolutely. I've noted that you'd like a call back today.`,
  hours: (b, a) => `AI: Thanks for calling ${b}, this is ${a}. How can I help?
User: Hi, what are your hours on Saturday?
AI: We're open from 8 AM to 2 PM on Saturdays.
User: Okay, thanks.`,
};

function createAccount(email, uid, firstName, lastName) {
  const now = Date.now();
  const h = hashNum(email);
  const token = email.split('@')[0].split('+')[0].split(/[^a-zA-Z]+/).find(Boolean);
  const businessName = token ? `${cap(token.toLowerCase())}'s Plumbing` : 'Main Street Services';
  const [city, state, area] = CITIES[h % CITIES.length];
  const phone = (n) => `+1${area}55501${String(n).padStart(2, '0')}`;
  const assistantName = 'Ava';
  const y = new Date(now).getUTCFullYear(), m = new Date(now).getUTCMonth();
  const account = {
    id: hex(12), email, uid, firstName, lastName, createdAt: iso(now),
    plan: { ...TRIAL, startedAt: iso(Date.UTC(y, m - 3, 1, 9)) },
    profile: { businessName, industry: 'Plumbing', city, state },
    provisioning: { status: 'active', phoneNumber: phone(50 + (h % 50)), error: null },
    assistantName, hasKnowledgeReport: true,
    credits: { balance: 0, totalPurchased: 0, totalUsed: 0 }, orders: [], payments: [],
    tickets: [], calls: [], devices: [], pushes: [], telegram: { linked: false, linkedAt: null },
  };
  // This month's calls sit hours back, but never before the 1st (+14 h so every time zone agrees).
  const earliest = monthStart(now) + 14 * 3600e3;
  const recentStart = (hoursAgo, dur, i) => {
    const wanted = now - hoursAgo * 3600e3 - dur * 1000;
    return wanted >= earliest ? wanted : Math.max(monthStart(now), now - dur * 1000 - (i + 1) * 300e3);
  };
  const earlierStart = (monthsBack, day, hour) => Date.UTC(y, m - monthsBack, day, hour, 20);
  const seeds = [
    { start: recentStart(3, 154, 0), dur: 154, kind: 'booking', rec: true, analyzed: true, name: 'Maria Lopez', reason: 'customer-ended-call' },
    { start: recentStart(26, 95, 1), dur: 95, kind: 'quote', rec: true, analyzed: false, name: null, reason: 'customer-ended-call' },
    { start: recentStart(50, 38, 2), dur: 38, kind: null, rec: false, analyzed: false, name: null, reason: 'customer-ended-call' },
    { start: earlierStart(1, 18, 16), dur: 212, kind: 'complaint', rec: true, analyzed: true, name: 'Dana Kim', reason: 'assistant-ended-call' },
    { start: earlierStart(1, 6, 14), dur: 47, kind: null, rec: true, analyzed: false, name: null, reason: 'silence-timed-out' },
    { start: earlierStart(2, 22, 17), dur: 41, kind: 'hours', rec: false, analyzed: false, name: null, reason: 'customer-ended-call' },
  ];
  seeds.forEach((s, i) => {
    const id = crypto.randomUUID();
    const start = Math.floor(s.start / 1000) * 1000;
    const call = {
      id, customer: { number: phone(10 + ((h + i * 7) % 40)), name: s.name },
      transcript: s.kind ? TRANSCRIPTS[s.kind](businessName, assistantName) : null,
      recordingUrl: s.rec ? `/api/recordings/${id}.wav` : null,
      endedReason: s.reason, status: 'ended', type: 'inbound',
      startedAt: iso(start), endedAt: iso(start + s.dur * 1000), analysis: null,
      receptionistName: assistantName,
    };
    if (s.analyzed) {
      call.analysis = analyze({ transcript: call.transcript, customerNumber: call.customer.number, endedReason: call.endedReason, duration: s.dur });
    }
    account.calls.push(call);
  });
  account.calls.sort((a, b) => Date.parse(b.startedAt) - Date.parse(a.startedAt));
  const opened = earlierStart(2, 10, 15);
  account.tickets.push({
    id: hex(12), subject: 'Mention that we are closed on Sundays',
    description: `Could ${assistantName} tell callers that we are closed on Sundays?`,
    category: 'assistant', priority: 'low', status: 'resolved', createdAt: iso(opened), updatedAt: iso(opened + 26 * 3600e3),
  });
  accounts.set(email, account);
  return account;
}

// ── Derived views ──────────────────────────────────────────────────────────────────────────────
function eligibility(account) {
  const plan = account.plan;
  const minutesUsed = account.calls.reduce((sum, c) => sum + Math.ceil(seconds(c) / 60), 0);
  const minutesRemaining = Math.max(0, plan.includedMinutes - minutesUsed);
  return {
    allowed: plan.paid,
    reason: plan.paid ? null : `Credits can be bought on a paid plan. Your ${plan.name} includes ${plan.includedMinutes} minutes.`,
    planName: plan.name, includedMinutes: plan.includedMinutes, minutesUsed, minutesRemaining,
    creditBalance: account.credits.balance, planExhausted: minutesRemaining === 0,
  };
}

function creditConfig() {
  const price = CREDIT.pricePerCredit;
  return {
    pricePerCredit: price, creditsPerMinute: CREDIT.creditsPerMinute,
    freeTrialCredits: CREDIT.freeTrialCredits, freeTrialUsd: +(CREDIT.freeTrialCredits * price).toFixed(2),
    minPurchaseCredits: CREDIT.minPurchaseCredits, minPurchaseUsd: +(CREDIT.minPurchaseCredits * price).toFixed(2),
  };
}

const enabledDevices = (account) => account.devices.filter((d) => d.enabled);

// ── tRPC procedures: (ctx = { account, sid }, input) -> data ────────────────────────────────────
const procedures = {
  'system.publicConfig': { type: 'query', public: true, fn: () => ({ paypalMode: 'sandbox', creditConfig: creditConfig() }) },

  'ai.getCalls': { type: 'query', fn: ({ account }) => {
    const since = monthStart(Date.now());
    const callsUsed = account.calls.filter((c) => Date.parse(c.startedAt) >= since).length;
    const { callLimit, name } = account.plan;
    return {
      calls: account.calls, exceeded: callsUsed >= callLimit,
      usage: { callsUsed, callLimit, planName: name, remaining: Math.max(0, callLimit - callsUsed) },
    };
  } },

  'ai.analyzeCall': { type: 'mutation', fn: ({ account }, input) => {
    const transcript = text(input.transcript);
    if (!text(input.callId)) throw new TrpcError('BAD_REQUEST', 'callId is required');
    if (!transcript) throw new TrpcError('BAD_REQUEST', 'That call has no transcript to analyse');
    const call = account.calls.find((c) => c.id === input.callId);
    if (!call) throw new TrpcError('NOT_FOUND', 'Call not found');
    const duration = Number.isFinite(input.duration) ? Math.max(0, Math.floor(input.duration)) : seconds(call);
    call.analysis = analyze({ transcript, customerNumber: input.customerNumber || call.customer?.number, endedReason: input.endedReason || call.endedReason, duration });
    return call.analysis;
  } },

  'credits.getBalance': { type: 'query', fn: ({ account }) => ({ ...account.credits }) },

  'credits.getPurchaseEligibility': { type: 'query', fn: ({ account }) => eligibility(account) },

  'credits.purchaseCredits': { type: 'mutation', fn: ({ account }, input) => {
    const elig = eligibility(account);
    if (!elig.allowed) throw new TrpcError('FORBIDDEN', elig.reason);
    const amount = input.amount;
    if (!Number.isInteger(amount) || amount < CREDIT.minPurchaseCredits) {
      throw new TrpcError('BAD_REQUEST', `The minimum purchase is ${CREDIT.minPurchaseCredits} credits`);
    }
    const order = {
      orderId: hex(9).toUpperCase(), credits: amount, totalPrice: +(amount * CREDIT.pricePerCredit).toFixed(2),
      paymentMethod: text(input.paymentMethod) || 'paypal', status: 'CREATED', createdAt: iso(Date.now()),
    };
    account.orders.push(order);
    return { orderId: order.orderId, totalPrice: order.totalPrice };
  } },

  'dashboard.getClientStats': { type: 'query', fn: ({ account }) => ({
    totalPayments: account.payments.length,
    totalSpent: account.payments.reduce((sum, p) => sum + p.amount, 0).toFixed(2),
    currentPlan: { name: account.plan.name, price: account.plan.price, startedAt: account.plan.startedAt },
    hasKnowledgeReport: account.hasKnowledgeReport, hasAssistant: Boolean(account.assistantName),
    provisioningStatus: account.provisioning.status, phoneNumber: account.provisioning.phoneNumber,
    hasBusinessProfile: Boolean(account.profile.businessName), assistantName: account.assistantName,
  }) },

  'business.getProfile': { type: 'query', fn: ({ account }) => ({ profile: { ...account.profile }, provisioning: { ...account.provisioning } }) },

  'support.getMyTickets': { type: 'query', fn: ({ account }) =>
    [...account.tickets].reverse().sort((a, b) => Date.parse(b.createdAt) - Date.parse(a.createdAt)) },

  'support.createTicket': { type: 'mutation', fn: ({ account }, input) => {
    const subject = text(input.subject);
    if (!subject) throw new TrpcError('BAD_REQUEST', 'Please add a subject');
    const now = iso(Date.now());
    const ticket = {
      id: hex(12), subject, description: text(input.description), category: text(input.category) || 'general',
      priority: text(input.priority) || 'medium', status: 'open', createdAt: now, updatedAt: now,
    };
    account.tickets.push(ticket);
    return { ticketId: ticket.id };
  } },

  'notifications.status': { type: 'query', fn: ({ account }) => {
    const pushDevices = enabledDevices(account).length;
    return { telegramAvailable: true, telegramLinked: account.telegram.linked, pushDevices, pushEnabled: pushDevices > 0 };
  } },

  'notifications.registerDevice': { type: 'mutation', fn: ({ account, sid }, input) => {
    const token = text(input.token);
    if (!token) throw new TrpcError('BAD_REQUEST', 'A device token is required');
    // A push token belongs to one account at a time: the latest one to register it.
    for (const other of accounts.values()) {
      if (other !== account) other.devices = other.devices.filter((d) => d.token !== token);
    }
    let device = account.devices.find((d) => d.token === token);
    if (!device) account.devices.push(device = { token, createdAt: iso(Date.now()) });
    Object.assign(device, { platform: text(input.platform) || 'android', sid, enabled: true, updatedAt: iso(Date.now()) });
    return { ok: true };
  } },

  'notifications.disableDevicePush': { type: 'mutation', fn: ({ account, sid }) => {
    const mine = enabledDevices(account).filter((d) => d.sid === sid);
    mine.forEach((d) => { d.enabled = false; d.updatedAt = iso(Date.now()); });
    return { disabled: mine.length };
  } },

  'notifications.sendTestPush': { type: 'mutation', fn: ({ account }) => {
    const devices = enabledDevices(account);
    if (!devices.length) throw new TrpcError('BAD_REQUEST', 'Turn on alerts on a device first');
    account.pushes.push({ at: new Date().toISOString(), title: 'Test notification', tokens: devices.map((d) => d.token) });
    return { sent: devices.length };
  } },

  'notifications.createTelegramLink': { type: 'mutation', fn: ({ account }) => {
    const code = hex(16);
    telegramCodes.set(code, { account, expiresAt: Date.now() + TELEGRAM_TTL_MS, used: false });
    return { url: `http://127.0.0.1:${port}/telegram/start/${code}`, expiresInMinutes: TELEGRAM_TTL_MS / 60000 };
  } },

  'notifications.disconnectTelegram': { type: 'mutation', fn: ({ account }) => {
    account.telegram = { linked: false, linkedAt: null };
    return { ok: true };
  } },
};

// ── HTTP plumbing ──────────────────────────────────────────────────────────────────────────────
function send(res, status, body, headers = {}) {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  const type = Buffer.isBuffer(body) ? 'application/octet-stream' : typeof body === 'string' ? 'text/html; charset=utf-8' : 'application/json';
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length, ...headers });
  res.end(data);
}

function sendTrpcError(res, code, message, path) {
  const [httpStatus, num] = ERRORS[code] || ERRORS.INTERNAL_SERVER_ERROR;
  send(res, httpStatus, { error: { json: { message, code: num, data: { code, httpStatus, path } } } });
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => { size += c.length; if (size > 1e6) reject(new Error('Body too large')); else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', reject);
  });
}

function sessionOf(req) {
  const pair = (req.headers.cookie || '').split(';').map((p) => p.trim()).find((p) => p.startsWith('session='));
  return pair ? sessions.get(pair.slice('session='.length)) || null : null;
}

function decodeJwt(token) {
  const parts = typeof token === 'string' ? token.split('.') : [];
  if (parts.length !== 3) return null;
  try {
    const header = JSON.parse(Buffer.from(parts[0], 'base64url').toString('utf8'));
    const payload = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
    if (!header || typeof header !== 'object' || !payload || typeof payload !== 'object') return null;
    if (!text(payload.sub) || !/^[^@\s]+@[^@\s]+$/.test(text(payload.email))) return null;
    return payload;
  } catch { return null; }
}

async function handleAuth(req, res) {
  if (req.method !== 'POST') return send(res, 405, { ok: false, error: 'Use POST' });
  let body;
  try { body = JSON.parse((await readBody(req)) || '{}'); } catch { return send(res, 400, { ok: false, error: 'Invalid JSON' }); }
  const claims = decodeJwt(body && body.idToken);
  if (!claims) return send(res, 401, { ok: false, error: 'Invalid ID token' });
  const email = text(claims.email).toLowerCase();
  const [nameFirst, ...nameRest] = text(claims.name).split(/\s+/);
  const account = accounts.get(email) || createAccount(email, text(claims.sub),
    text(body.firstName) || nameFirst || null, text(body.lastName) || nameRest.join(' ') || null);
  // The app exchanges its token again on each screen; with its cookie of the same account it stays
  // the same phone (sid), so disableDevicePush still finds the devices that phone registered.
  const current = sessionOf(req);
  const cookie = hex(32);
  sessions.set(cookie, { account, sid: current && current.account === account ? current.sid : hex(8) });
  send(res, 200, { ok: true }, { 'Set-Cookie': `session=${cookie}; Path=/; HttpOnly` });
}

async function handleTrpc(req, res, url) {
  const path = decodeURIComponent(url.pathname.slice('/api/trpc/'.length));
  const proc = procedures[path];
  if (!proc) return sendTrpcError(res, 'NOT_FOUND', `No procedure found on path "${path}"`, path);
  const expected = proc.type === 'query' ? 'GET' : 'POST';
  if (req.method !== expected) {
    return sendTrpcError(res, 'METHOD_NOT_SUPPORTED', `Unsupported ${req.method} request to ${proc.type} procedure at path "${path}"`, path);
  }
  const session = sessionOf(req);
  if (!session && !proc.public) return sendTrpcError(res, 'UNAUTHORIZED', 'Please sign in again', path);
  let envelope;
  try {
    const raw = req.method === 'GET' ? url.searchParams.get('input') : await readBody(req);
    envelope = raw && raw.trim() ? JSON.parse(raw) : {};
  } catch { return sendTrpcError(res, 'BAD_REQUEST', 'Input is not valid JSON', path); }
  const input = envelope && typeof envelope === 'object' && envelope.json && typeof envelope.json === 'object' ? envelope.json : {};
  try {
    const data = proc.fn(session || {}, input);
    send(res, 200, { result: { data: { json: data } } });
  } catch (err) {
    if (!(err instanceof TrpcError)) console.error(err);
    sendTrpcError(res, err instanceof TrpcError ? err.code : 'INTERNAL_SERVER_ERROR', err.message, path);
  }
}

// A tone as long as the call, 8 kHz mono 16-bit PCM; the pitch varies per call.
function makeWav(call) {
  const rate = 8000, secs = Math.max(1, seconds(call)), freq = 330 + (hashNum(call.id) % 5) * 55;
  const samples = rate * secs, buf = Buffer.alloc(44 + samples * 2);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + samples * 2, 4); buf.write('WAVE', 8);
  buf.write('fmt ', 12); buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22);
  buf.writeUInt32LE(rate, 24); buf.writeUInt32LE(rate * 2, 28); buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34);
  buf.write('data', 36); buf.writeUInt32LE(samples * 2, 40);
  for (let i = 0; i < samples; i++) {
    const fade = Math.min(1, i / 400, (samples - i) / 400);
    buf.writeInt16LE(Math.round(Math.sin((2 * Math.PI * freq * i) / rate) * 8000 * fade), 44 + i * 2);
  }
  return buf;
}

function handleRecording(req, res, url) {
  if (req.method !== 'GET' && req.method !== 'HEAD') return send(res, 405, { error: { message: 'Use GET' } });
  const session = sessionOf(req);
  if (!session) return sendTrpcError(res, 'UNAUTHORIZED', 'Please sign in again', url.pathname);
  const call = session.account.calls.find((c) => c.recordingUrl === url.pathname);
  if (!call) return sendTrpcError(res, 'NOT_FOUND', 'Recording not found', url.pathname);
  const wav = makeWav(call);
  const headers = { 'Content-Type': 'audio/wav', 'Accept-Ranges': 'bytes' };
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (!range || (!range[1] && !range[2])) return send(res, 200, wav, headers);
  let start = range[1] ? Number(range[1]) : wav.length - Number(range[2]);
  let end = range[1] && range[2] ? Math.min(Number(range[2]), wav.length - 1) : wav.length - 1;
  start = Math.max(0, start);
  if (start > end) return send(res, 416, Buffer.alloc(0), { 'Content-Range': `bytes */${wav.length}` });
  send(res, 206, wav.subarray(start, end + 1), { ...headers, 'Content-Range': `bytes ${start}-${end}/${wav.length}` });
}

function handleTelegramStart(req, res, code) {
  const entry = telegramCodes.get(code);
  if (!entry || entry.used || Date.now() > entry.expiresAt) {
    return send(res, 410, '<!doctype html><title>Link expired</title><h1>This link has expired or was already used</h1>');
  }
  entry.used = true;
  entry.account.telegram = { linked: true, linkedAt: iso(Date.now()) };
  send(res, 200, '<!doctype html><title>Telegram connected</title><h1>Telegram connected</h1><p>You can go back to the app.</p>');
}

const server = http.createServer(async (req, res) => {
  res.on('finish', () => console.log(`${req.method} ${req.url} HTTP/${req.httpVersion} ${res.statusCode}`));
  try {
    const url = new URL(req.url, 'http://127.0.0.1');
    const tg = url.pathname.match(/^\/telegram\/start\/([^/]+)$/);
    if (url.pathname === '/api/auth/firebase') return await handleAuth(req, res);
    if (url.pathname.startsWith('/api/trpc/')) return await handleTrpc(req, res, url);
    if (url.pathname.startsWith('/api/recordings/')) return handleRecording(req, res, url);
    if (tg && req.method === 'GET') return handleTelegramStart(req, res, tg[1]);
    send(res, 404, { error: { message: 'Not found' } });
  } catch (err) {
    console.error(err);
    if (!res.headersSent) send(res, 500, { error: { message: 'Internal error' } });
  }
});

server.listen(port, '127.0.0.1', () => {
  port = server.address().port;
  console.log(`listening on http://127.0.0.1:${port}`);
});
