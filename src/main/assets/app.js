/*
 * The page: posts the engine's operations through Native.post and shows what window.onNative
 * hands back (answers, the state, the tick and notices). Plain controls, one view at a time.
 */
'use strict';
let next = 1, state = null, tick = null, view = 'library', arg = null, viewStack = [], results = [], login = null;
const waiting = {};
const $ = id => document.getElementById(id);

function send(op, args) {
  const id = next++;
  Native.post(JSON.stringify({ id, op, args: args || {} }));
  return new Promise(done => { waiting[id] = done; });
}
window.onNative = message => {
  if (message.event === 'state') { state = message.value; document.body.className = dark() ? 'dark' : ''; show(); }
  else if (message.event === 'tick') { tick = message.value; player(); }
  else if (message.event === 'notice') notice(message.value);
  else if (message.event === 'equalizer' && state) { state.prefs.bands = message.value.bands; state.prefs.eqOn = message.value.eqOn; }
  else if (message.event === 'mixStatus' && state) { state.mixStatus = message.value; player(); }
  else if (message.id) {
    if (!message.ok) notice(message.error);
    if (message.restartLogin) login = null;
    const done = waiting[message.id]; delete waiting[message.id];
    if (done) done(message.ok ? message.value : undefined);
  }
};
window.goBack = () => { if (!viewStack.length) return false; [view, arg] = viewStack.pop(); show(); return true; };
function go(name, value) { viewStack.push([view, arg]); view = name; arg = value; show(); }
function dark() { const theme = state.prefs.theme; return theme === 'dark' || theme === 'system' && state.systemDark; }
function notice(text) { const box = $('notice'); box.textContent = text; box.style.display = 'block'; clearTimeout(notice.timer); notice.timer = setTimeout(() => box.style.display = 'none', 3000); }

function el(tag, text, props) { const node = document.createElement(tag); if (text !== undefined) node.textContent = text; return Object.assign(node, props || {}); }
function button(text, action) { return el('button', text, { onclick: action }); }
function ask(text, value) { return prompt(text, value === undefined ? '' : value); }
function put(parent, ...children) { for (const child of children) parent.appendChild(child); return parent; }

const views = {
  library: ['Библиотека', () => state.library], favorites: ['Избранное', () => state.favorites],
  history: ['История', () => state.history], radioHistory: ['Радио: история', () => state.radioHistory],
  queue: ['Очередь', () => state.queue.ids], lists: ['Плейлисты'], list: ['Плейлист', () => (state.lists[arg] || {}).ids || []],
  results: ['Результаты', () => results], vk: ['ВК'], radio: ['Радио', () => state.radio || []], jobs: ['Загрузки'],
  equalizer: ['Эквалайзер'], prefs: ['Настройки'], news: ['Новости'], login: ['Вход в ВК'],
};

function show() {
  if (!state) return;
  const nav = $('nav'); nav.textContent = '';
  for (const name of ['library', 'favorites', 'history', 'queue', 'lists', 'vk', 'radio', 'jobs', 'equalizer', 'prefs', 'news'])
    put(nav, button(views[name][0], () => go(name)));
  $('title').textContent = views[view][0] + (view === 'list' && state.lists[arg] ? ': ' + state.lists[arg].title : '');
  const tools = $('tools'), list = $('view'); tools.textContent = ''; list.textContent = '';
  (toolsFor[view] || (() => {}))(tools, list);
  if (views[view][1]) tracks(list, views[view][1]());
  player();
}

function tracks(parent, ids) {
  ids = ids.filter(id => state.tracks[id] && !state.tracks[id].hiddenLocal);
  ids.forEach((id, index) => {
    const t = state.tracks[id], row = el('div', undefined, { className: 'row' });
    const now = state.queue.ids[state.queue.index] === id;
    put(row, el('span', (t.title || '') + ' — ' + (t.artist || '') + (t.available ? '' : ' (недоступно)'), { className: 'name' + (now ? ' now' : '') }));
    put(row, button('▶', () => send('play', { id, ids })));
    if (t.previewAvailable || t.kind === 'vk') put(row, button('Фрагмент', () => send('play', { id, ids, clip: true })));
    put(row, button('Далее', () => send('enqueue', { ids: [id], name: 'next' })), button('В конец', () => send('enqueue', { ids: [id], name: 'end' })));
    put(row, button(state.favorites.includes(id) ? '♥' : '♡', () => send('favorite', { id })));
    if (view === 'queue') put(row, button('↑', () => send('moveQueue', { from: index, to: index - 1 })), button('↓', () => send('moveQueue', { from: index, to: index + 1 })), button('Убрать', () => send('removeQueue', { from: index })));
    if (view === 'list') put(row, button('↑', () => send('moveTrack', { id: arg, from: index, to: index - 1 })), button('Убрать из плейлиста', () => send('detach', { id: arg, ids: [id] })));
    put(row, button('В плейлист', () => { const target = ask('Плейлист (номер): ' + state.listOrder.map((l, i) => i + 1 + ' ' + (state.lists[l] || {}).title).join(', ')); const list = state.listOrder[Number(target) - 1]; if (list) send('addList', { id: list, ids: [id] }); }));
    if (t.kind !== 'radio') put(row, button('В файл', () => send('download', { ids: [id], name: 'file' })), button('В кэш', () => send('download', { ids: [id], name: 'cache' })));
    if (t.file || t.cache) put(row, button('Экспорт', () => send('export', { id })));
    if (t.cache) put(row, button('Очистить кэш', () => send('clearCache', { ids: [id] })));
    if (t.file) put(row, button('Удалить файл', () => send('deleteFiles', { ids: [id] })));
    put(row, button('Поделиться', () => send('share', { text: t.title + ' — ' + t.artist })));
    put(row, button('Изменить', () => { const title = ask('Название', t.title); if (title === null) return; send('edit', { id, name: title, artist: ask('Исполнитель', t.artist) || '', lyrics: ask('Текст', t.lyrics || '') || '' }); }));
    if (t.kind === 'local') put(row, button('Скрыть', () => send('hideLocal', { ids: [id] })), button('Загрузить в ВК', () => send('upload', { id })));
    if (t.kind === 'vk') {
      put(row, button(state.library.includes(id) ? 'Убрать из ВК' : 'Добавить в ВК', () => send(state.library.includes(id) ? 'remove' : 'add', { ids: [id] })));
      put(row, button('Похожие', () => send('fetch', { section: 'similar', id }).then(found => { if (found) { results = found; go('results'); } })));
      put(row, button('Текст', () => send('fetch', { section: 'lyrics', id }).then(text => { if (text !== undefined) alert(text); })));
      put(row, button('Обновить', () => send('fetch', { section: 'refresh', id })));
    }
    if (!state.read.includes(id)) put(row, button('Прочитано', () => send('read', { id })));
    put(parent, row);
  });
}

function player() {
  const bar = $('player'); if (!state) return; bar.textContent = '';
  const current = state.tracks[state.queue.ids[state.queue.index]];
  put(bar, el('span', current ? current.title + ' ' + Math.round((tick ? tick.pos : state.queue.pos) / 1000) + ' / ' + Math.round((tick ? tick.duration : current.ms || 0) / 1000) + ' с ' : 'Ничего не играет '));
  for (const [text, name] of [['Назад', 'previous'], [tick && tick.playing ? 'Пауза' : 'Играть', 'toggle'], ['Вперёд', 'next'], ['Повтор ' + (state.queue.repeat || 0), 'repeat'], ['Перемешать', 'shuffle']])
    put(bar, button(text, () => send('control', { name })));
  put(bar, button('Перемотать', () => { const to = ask('Секунда'); if (to) send('control', { name: 'seek', value: Number(to) * 1000 }); }));
  put(bar, button('Перейти', () => { const to = ask('Номер в очереди'); if (to) send('control', { name: 'jump', value: Number(to) - 1 }); }));
  put(bar, button('Скорость', () => { const value = ask('Скорость от 0.5 до 2', state.queue.speed); if (value) send('control', { name: 'speed', value: Number(value) }); }));
  if (state.queue.clip) put(bar, button('Целиком', () => send('fullTrack', { id: state.queue.ids[state.queue.index] })));
  put(bar, button('Таймер', () => { const minutes = ask('Минуты (0 — выключить, -1 — после трека)'); if (minutes !== null) send('timer', { value: Number(minutes) }); }));
  if (state.queue.mix) put(bar, button('Повторить микс', () => send('mixRetry')), el('span', state.mixStatus && state.mixStatus.error || ''));
}

const toolsFor = {
  library(tools) {
    put(tools, button('Файлы', () => send('pick', { name: 'files' })), button('Папка', () => send('pick', { name: 'folder' })), button('Пересканировать', () => send('pick', { name: 'rescan' })), button('Показать скрытые', () => send('unhideLocal')));
    put(tools, button('Своя станция', () => { const url = ask('Адрес вещания HTTPS'); if (url) send('url', { url, radio: true, name: ask('Название') || '' }); }));
    put(tools, button('Открыть ссылку', () => { const url = ask('Ссылка HTTPS'); if (url) send('open', { url }); }));
    if (state.user !== 'local') put(tools, button('Обновить из ВК', () => send('fetch', { section: 'library' })));
    put(tools, button('Прочитать всё', () => send('readAll', { ids: state.library })));
  },
  history(tools) { put(tools, button('Очистить историю', () => send('clear', { name: 'history' })), button('История радио', () => go('radioHistory')), button('Очистить запросы', () => send('clear', { name: 'queries' }))); },
  radioHistory(tools) { put(tools, button('Очистить', () => send('clear', { name: 'radioHistory' }))); },
  queue(tools, list) {
    put(tools, button('Сохранить очередь', () => send('saveQueue', { name: ask('Название') || '' })));
    state.saved.forEach((saved, index) => put(list, put(el('div', undefined, { className: 'row' }), el('span', saved.name + ' · ' + saved.queue.ids.length, { className: 'name' }),
      button('Восстановить', () => send('restoreQueue', { index })), button('Удалить', () => send('dropQueue', { index })))));
  },
  lists(tools, list) {
    put(tools, button('Новый плейлист', () => { const name = ask('Название'); if (name) send('saveList', { name, description: '', ids: [] }); }));
    if (state.user !== 'local') put(tools, button('Новый плейлист ВК', () => { const name = ask('Название'); if (name) send('saveList', { name, description: '', vk: true, ids: [] }); }), button('Обновить из ВК', () => send('fetch', { section: 'lists' })));
    state.listOrder.forEach((id, index) => { const l = state.lists[id]; if (!l) return; put(list, put(el('div', undefined, { className: 'row' }), el('span', l.title + (l.vk ? ' (ВК)' : ''), { className: 'name' }),
      button('Открыть', () => { if (l.vk) send('fetch', { section: 'playlist', id }); go('list', id); }),
      button('Переименовать', () => { const name = ask('Название', l.title); if (name) send('saveList', { id, name, description: l.description || '' }); }),
      button('↑', () => send('moveList', { from: index, to: index - 1 })), button('Удалить', () => send('dropList', { id })))); });
  },
  list(tools) { put(tools, button('Воспроизвести', () => { const ids = (state.lists[arg] || {}).ids || []; if (ids.length) send('play', { id: ids[0], ids }); })); },
  vk(tools, list) {
    if (state.user === 'local') { put(tools, button('Войти', () => go('login'))); }
    else for (const [text, section] of [['Моя музыка', 'library'], ['Друзья', 'friends'], ['Группы', 'groups'], ['Сниппеты', 'snippets'], ['Популярное', 'popular'], ['Рекомендации', 'recommend']])
      put(tools, button(text, () => send('fetch', { section }).then(found => { if (Array.isArray(found) && found.length && typeof found[0] === 'object') pages(list, found, section === 'groups'); else if (found) { results = found; go('results'); } })));
    if (state.user !== 'local') put(tools, button('Поиск', () => { const query = ask('Что найти'); if (query) send('fetch', { section: 'search', query }).then(found => { if (found) { results = found; go('results'); } }); }),
      button('VK Микс', () => send('mixSettings').then(settings => { const choices = settings ? JSON.parse(ask('Настройки микса (JSON)', JSON.stringify(settings.choices || {})) || '{}') : undefined; send('mixStart', choices ? { choices } : {}); })),
      button('Транслировать: ' + (state.prefs.broadcast ? 'да' : 'нет'), () => send('prefs', { name: 'broadcast', value: !state.prefs.broadcast })),
      button('Выйти', () => send('logout')));
    put(tools, button('Войти в другой аккаунт', () => go('login')));
    for (const account of state.accounts || []) put(list, put(el('div', undefined, { className: 'row' }), el('span', account.name || account.id, { className: 'name' }), button('Переключиться', () => send('account', { id: String(account.id) }))));
  },
  radio(tools) {
    put(tools, button('Найти станции', () => send('fetch', { section: 'radio', query: ask('Название') || '', country: ask('Страна (код, например DE)') || '' })));
    put(tools, button('Страны', () => send('fetch', { section: 'countries' }).then(found => { if (found) alert(JSON.stringify(found)); })));
  },
  jobs(tools, list) {
    put(tools, el('span', 'Файлы: ' + state.storage.file + ' Б, кэш: ' + state.storage.cache + ' Б '));
    put(tools, button('Автокэш: ' + (state.prefs.autoCache ? 'да' : 'нет'), () => send('prefs', { name: 'autoCache', value: !state.prefs.autoCache })));
    for (const job of state.jobs) put(list, put(el('div', undefined, { className: 'row' }), el('span', (job.kind === 'file' ? 'В файл' : 'В кэш') + ' · ' + job.status + ' · ' + job.done.length + ' из ' + job.ids.length, { className: 'name' }),
      ...['pause', 'resume', 'retry', 'cancel', 'forget'].map(name => button({ pause: 'Пауза', resume: 'Продолжить', retry: 'Повторить', cancel: 'Отменить', forget: 'Убрать' }[name], () => send('job', { id: job.id, name })))));
  },
  equalizer(tools, list) {
    const bands = state.prefs.bands.slice(), hz = [31, 63, 125, 250, 500, '1k', '2k', '4k', '8k', '16k'];
    bands.forEach((value, i) => put(list, put(el('div', undefined, { className: 'row' }), el('span', hz[i] + ' Гц', { className: 'name' }),
      el('input', undefined, { type: 'range', min: -12, max: 12, step: 1, value, oninput: e => { bands[i] = Number(e.target.value); send('eqPreview', { bands, on: true }); }, onchange: () => send('equalizer', { bands, on: state.prefs.eqOn }) }))));
    put(tools, button('Эквалайзер: ' + (state.prefs.eqOn ? 'вкл' : 'выкл'), () => send('prefs', { name: 'eqOn', value: !state.prefs.eqOn })),
      button('Защита от перегрузки: ' + (state.prefs.protect === false ? 'выкл' : 'вкл'), () => send('prefs', { name: 'protect', value: state.prefs.protect === false })),
      button('Сохранить настройку', () => { const name = ask('Название'); if (name) send('savePreset', { name }); }));
    state.prefs.eqSaved.forEach((preset, index) => put(list, put(el('div', undefined, { className: 'row' }), el('span', preset.name, { className: 'name' }),
      button('Применить', () => send('equalizer', { bands: preset.bands, on: true })), button('Удалить', () => send('dropPreset', { index })))));
  },
  prefs(tools) {
    put(tools, el('div', 'Тема: '), ...['system', 'light', 'dark'].map(value => button({ system: 'Как в системе', light: 'Светлая', dark: 'Тёмная' }[value], () => send('prefs', { name: 'theme', value }))));
    for (const [name, text] of [['keepScreen', 'Не гасить экран'], ['skip', 'Пропускать тишину'], ['history', 'Вести историю'], ['art', 'Обложки'], ['hideBroken', 'Скрывать нерабочие станции'], ['adsConsent', 'Согласие на рекламу'], ['promoMessages', 'Предложения'], ['devMessages', 'Новости разработчика']]) {
      const on = name === 'history' || name === 'art' || name === 'promoMessages' ? state.prefs[name] !== false : !!state.prefs[name];
      put(tools, el('div'), button(text + ': ' + (on ? 'да' : 'нет'), () => send('prefs', { name, value: !on })));
    }
  },
  news(tools, list) {
    put(tools, button('Обновить', () => send('news')), button('Premium-код', () => { const code = ask('Код'); if (code) send('redeem', { code }); }));
    const news = state.news || {};
    put(list, el('p', 'Premium: ' + (news.premium ? 'да, до ' + new Date(news.premiumUntil * 1000).toLocaleDateString() : 'нет')));
    for (const item of news.items || []) put(list, put(el('div', undefined, { className: 'row' }), el('span', (item.title || '') + ' ' + (item.text || ''), { className: 'name' }),
      ...(item.url ? [button('Открыть', () => send('open', { url: item.url }))] : []), button('Прочитано', () => send('read', { id: item.id }))));
  },
  login(tools, list) {
    if (!state.configured) put(list, el('p', 'Вход по телефону и QR-код не настроены: подойдёт токен.'));
    put(tools, button('Токен', () => { const value = ask('Токен ВК'); if (value) step({ step: 'token', value }); }));
    put(tools, button('Телефон или почта', () => { const login = ask('Телефон или почта'); if (login) step({ step: 'begin', login }); }));
    put(tools, button('QR-код', () => step({ step: 'qr' })), button('Отмена', () => step({ step: 'cancel' })));
    if (login) put(list, el('p', 'Шаг: ' + login.stage + (login.hint ? ' · ' + login.hint : '')));
    if (login && login.stage === 'code') {
      for (const method of login.methods || []) put(tools, button('Код: ' + method, () => step({ step: 'method', method })));
      put(tools, button('Ввести код', () => { const value = ask('Код'); if (value) step({ step: 'code', value }); }));
    }
    if (login && login.stage === 'password') put(tools, button('Ввести пароль', () => { const value = ask('Пароль'); if (value) step({ step: 'password', value }); }));
    if (login && login.stage === 'qrReady') put(tools, button('Подтвердить вход', () => step({ step: 'qrConfirm' })));
  },
};

function step(args) {
  send('login', args).then(answer => {
    if (!answer) { show(); return; }
    login = answer.stage === 'done' || answer.stage === 'start' ? null : answer;
    if (answer.stage === 'done') viewStack = [], view = 'vk';
    show();
    if (answer.pollMs) setTimeout(() => step({ step: 'qrPoll' }), answer.pollMs);
  });
}

// VK groups are negative owners; friends keep their own id.
function pages(list, found, groups) {
  results = [];
  for (const item of found) put(list, put(el('div', undefined, { className: 'row' }), el('span', item.title, { className: 'name' }),
    button('Открыть', () => send('fetch', { section: 'page', owner: groups ? '-' + item.id : item.id }).then(ids => { if (ids) { results = ids; go('results'); } }))));
}

Native.post('ready');
