// Stand-in for the app's backend workers (media, TV and feature APIs) and for the two ad-block
// list sources, which can't be reached here. Plain Node.js, no packages. Every answer is computed
// from the data file; event times are relative to this server's start.
// Usage: node stubs/server.js [port] [data file]   (port 0 or none: a free one). It prints the
// port, then a line for each request.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 0);
const data = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'data.json'), 'utf8'));
const started = Date.now();
const PAGE_SIZE = 12;
const chat = [];
let chatSeq = 0;

const sorters = {
  popular: (a, b) => b.popularity - a.popularity,
  top: (a, b) => b.rating - a.rating,
  new: (a, b) => Number(b.year) - Number(a.year),
};

function media(kind, q, origin) {
  const search = (q.get('search') || '').toLowerCase();
  const genre = q.get('genre');
  const items = data[kind]
    .filter((m) => !genre || m.genres.includes(Number(genre)))
    .filter((m) => m.name.toLowerCase().includes(search))
    .sort(sorters[q.get('sort')] || sorters.popular);
  const page = Math.max(1, Number(q.get('page') || 1));
  const totalPages = Math.max(1, Math.ceil(items.length / PAGE_SIZE));
  const list = items.slice((page - 1) * PAGE_SIZE, page * PAGE_SIZE).map((m) => withOrigin(m, origin));
  return { [kind]: list, page, total_pages: totalPages };
}

// Image paths in the data are served by nobody: they only give the app something to ask for.
function withOrigin(m, origin) {
  const out = { ...m };
  for (const k of ['poster', 'backdrop', 'url']) if (out[k]) out[k] = origin + out[k];
  return out;
}

function hostsFile() {
  const lines = [
    '# Ad-block hosts list (stand-in). Each line maps a blocked host to 0.0.0.0.',
    `# Entries: ${data.adHosts.length}`,
    '127.0.0.1 localhost',
    '127.0.0.1 localhost.localdomain',
    '255.255.255.255 broadcasthost',
    '',
  ];
  for (const h of data.adHosts) lines.push(`0.0.0.0 ${h}  # ad server`);
  return lines.join('\n') + '\n';
}

function routes(method, p, q, body, origin) {
  const get = method === 'GET';
  if (method === 'POST' && p === '/api/auth') return { valid: false }; // access check: always refused
  if (get && p === '/api/schedule') {
    return { events: data.events.map(({ startOffsetMin, ...e }) => ({ ...e, start: started + startOffsetMin * 60000 })) };
  }
  if (get && p === '/api/livetv') return { channels: data.channels };
  if (get && p === '/api/features') return { features: data.features };
  if (get && p === '/api/radio') return { stations: data.stations.map((s) => withOrigin(s, origin)) };
  if (get && p === '/api/drivers') return data.drivers;
  if (get && p === '/api/positions') return data.positions;
  if (get && p === '/api/movies') return media('movies', q, origin);
  if (get && p === '/api/series') return media('series', q, origin);
  if (get && p === '/api/anime') return media('anime', q, origin);
  if (get && p === '/api/genres') return { genres: data.genres[q.get('type')] || [] };
  if (get && p === '/api/search') {
    const kind = { movie: 'movies', tv: 'series', anime: 'anime' }[q.get('type')] || 'movies';
    const term = (q.get('q') || '').toLowerCase();
    return { results: data[kind].filter((m) => m.name.toLowerCase().includes(term)).map((m) => withOrigin(m, origin)) };
  }
  if (p === '/api/chat') {
    if (get) return { messages: chat };
    if (method === 'POST') {
      const msg = JSON.parse(body || '{}');
      if (!String(msg.text || '').trim()) return { ok: false };
      chat.push({ id: String(++chatSeq), user: msg.user || 'Anonymous', text: msg.text });
      return { ok: true };
    }
    if (method === 'DELETE') {
      const i = chat.findIndex((m) => m.id === q.get('id'));
      if (i >= 0) chat.splice(i, 1);
      return { ok: i >= 0 };
    }
  }
  if (get && p === '/lists/hosts') return hostsFile();
  if (get && p === '/lists/seed.json') return { version: '1', action_map: data.trackers };
  return undefined;
}

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (c) => { body += c; });
  req.on('end', () => {
    console.log(`${req.method} ${req.url} ${body}`);
    const url = new URL(req.url, `http://${req.headers.host}`);
    let answer;
    try {
      answer = routes(req.method, url.pathname, url.searchParams, body, url.origin);
    } catch (e) {
      res.writeHead(400, { 'Content-Type': 'application/json' });
      return res.end(JSON.stringify({ error: String(e.message) }));
    }
    if (answer === undefined) {
      res.writeHead(404, { 'Content-Type': 'application/json' });
      return res.end('{"error":"not found"}');
    }
    const text = typeof answer === 'string' ? answer : JSON.stringify(answer);
    res.writeHead(200, { 'Content-Type': typeof answer === 'string' ? 'text/plain' : 'application/json' });
    // Answers leave after 300 ms, as from a remote worker, so that the app's loading states show.
    setTimeout(() => res.end(text), 300);
  });
});

server.listen(port, '127.0.0.1', () => console.log(server.address().port));
