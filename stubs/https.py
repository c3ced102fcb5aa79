#!/usr/bin/env python3
"""Stand-in for every outside HTTPS host that the launcher calls, on 127.0.0.1:443, routed by Host:
the Lorvitra site (wiki.launcher.example), Microsoft, Xbox and Minecraft sign-in, Mojang's downloads
and Forge's maven. What it answers is computed from the request and from the data files beside it
(site/, pack/, mojang/, accounts.json) and the jars that stubs/run builds into the state folder.

Usage: https.py STATE_DIR PEM_FILE GAME_PORT"""
import base64, hashlib, io, json, pathlib, secrets, socket, ssl, sys, threading, uuid, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

HERE = pathlib.Path(__file__).resolve().parent
STATE, PEM, GAME_PORT = pathlib.Path(sys.argv[1]), sys.argv[2], int(sys.argv[3])
SITE = 'wiki.launcher.example'
lock = threading.Lock()
codes, tokens = {}, {}  # code -> {account, challenge, redirect}; token -> account name


def sha1(data):
    return hashlib.sha1(data).hexdigest()


def zipped(entries):
    """Zip with fixed dates, so that the same content always has the same sha1."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            z.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), data)
    return out.getvalue()


# --- site ---------------------------------------------------------------------------------

def manifest(base):
    doc = site_doc()
    doc['packSha1'] = sha1(modpack(base, doc))
    return doc


def site_doc():
    doc = json.loads((HERE / 'site' / 'manifest.json').read_text('utf-8'))
    doc['launcherSha1'] = sha1((HERE / 'site' / 'Lorvitra-Setup.exe').read_bytes())
    extra = STATE / 'manifest-extra.json'  # written by stubs/run from STUB_MANIFEST
    if extra.exists():
        for key, value in (json.loads(extra.read_text('utf-8')) or {}).items():
            if value is None:
                doc.pop(key, None)
            else:
                doc[key] = value
    return doc


def modpack(base, doc):
    files = []
    for folder, env in (('mods', 'required'), ('server-mods', 'unsupported')):
        for f in sorted((HERE / 'pack' / folder).iterdir()):
            data = f.read_bytes()
            files.append({'path': 'mods/' + f.name, 'hashes': {'sha1': sha1(data)},
                          'env': {'client': env, 'server': 'required'},
                          'downloads': [base + 'pack/' + folder + '/' + f.name], 'fileSize': len(data)})
    index = {'formatVersion': 1, 'game': 'minecraft', 'versionId': doc.get('packVersion'), 'name': 'Lorvitra',
             'files': files, 'dependencies': {'minecraft': doc['minecraft'], 'forge': doc['forge']}}
    entries = [('modrinth.index.json', json.dumps(index, indent=1))]
    for folder in ('overrides', 'client-overrides'):
        for f in sorted((HERE / 'pack' / folder).rglob('*')):
            if f.is_file():
                entries.append((f.relative_to(HERE / 'pack').as_posix(), f.read_bytes()))
    return zipped(entries)


def status():
    try:
        socket.create_connection(('127.0.0.1', GAME_PORT), 1).close()
        up = True
    except OSError:
        up = False
    log = STATE / 'players.log'
    seen = set(log.read_text('utf-8').split()) if log.exists() else set()
    return {'online': len(seen) if up else 0, 'servers': [{'name': 'Lorvitra', 'up': up}]}


# --- Mojang -------------------------------------------------------------------------------

def versions():
    doc = site_doc()
    return doc['minecraft'], doc['forge']


def library_path(name):
    group, artifact, version, *classifier = name.split(':')
    file = '-'.join([artifact, version] + classifier) + '.jar'
    return '/'.join(group.split('.') + [artifact, version, file])


def library_jar(path):
    return zipped([('META-INF/MANIFEST.MF', 'Manifest-Version: 1.0\nImplementation-Title: %s\n' % path)])


def assets():
    """hash -> (name, bytes) for every file under mojang/assets."""
    root = HERE / 'mojang' / 'assets'
    return {sha1(f.read_bytes()): (f.relative_to(root).as_posix(), f.read_bytes())
            for f in sorted(root.rglob('*')) if f.is_file()}


def asset_index():
    return json.dumps({'objects': {name: {'hash': h, 'size': len(data)} for h, (name, data) in assets().items()}})


def version_json():
    mc, _ = versions()
    doc = json.loads((HERE / 'mojang' / 'version.json').read_text('utf-8'))
    doc['id'] = mc
    client = (STATE / 'client.jar').read_bytes()
    doc['downloads'] = {'client': {'sha1': sha1(client), 'size': len(client),
                                   'url': 'https://piston-data.mojang.com/v1/objects/%s/client.jar' % sha1(client)}}
    for lib in doc['libraries']:
        path = library_path(lib['name'])
        jar = library_jar(path)
        lib['downloads'] = {'artifact': {'path': path, 'sha1': sha1(jar), 'size': len(jar),
                                         'url': 'https://libraries.minecraft.net/' + path}}
    index = asset_index().encode()
    doc['assetIndex'].update({'sha1': sha1(index), 'size': len(index), 'totalSize': sum(
        len(d) for _, d in assets().values()), 'url': 'https://piston-meta.mojang.com/v1/packages/%s/%s.json' % (
        sha1(index), doc['assetIndex']['id'])})
    return json.dumps(doc, indent=1)


def mojang(host, path):
    mc, forge = versions()
    if host == 'piston-meta.mojang.com' and path == '/mc/game/version_manifest_v2.json':
        data = version_json().encode()
        return 200, json.dumps({'latest': {'release': mc}, 'versions': [{
            'id': mc, 'type': 'release', 'sha1': sha1(data), 'complianceLevel': 1,
            'url': 'https://piston-meta.mojang.com/v1/packages/%s/%s.json' % (sha1(data), mc)}]})
    if host == 'piston-meta.mojang.com' and path.startswith('/v1/packages/'):
        for data in (version_json(), asset_index()):
            if path.split('/')[3] == sha1(data.encode()):
                return 200, data
    if host == 'piston-data.mojang.com' and path.endswith('/client.jar'):
        return 200, (STATE / 'client.jar').read_bytes()
    if host == 'libraries.minecraft.net':
        names = [library_path(lib['name']) for lib in
                 json.loads((HERE / 'mojang' / 'version.json').read_text('utf-8'))['libraries']]
        if path[1:] in names:
            return 200, library_jar(path[1:])
    if host == 'resources.download.minecraft.net':
        found = assets().get(path.rsplit('/', 1)[-1])
        if found:
            return 200, found[1]
    if host == 'launcher.mojang.com' and path == '/download/MinecraftInstaller.exe':
        return 200, (HERE / 'mojang' / 'MinecraftInstaller.exe').read_bytes()
    if host == 'maven.minecraftforge.net':
        v = '%s-%s' % (mc, forge)
        if path == '/net/minecraftforge/forge/%s/forge-%s-installer.jar' % (v, v):
            return 200, (STATE / 'forge-installer.jar').read_bytes()
    return 404, 'not found'


# --- sign-in ------------------------------------------------------------------------------

def account(name):
    return next((a for a in json.loads((HERE / 'accounts.json').read_text('utf-8')) if a['name'] == name), None)


def issue(prefix, name):
    token = prefix + secrets.token_urlsafe(24)
    with lock:
        tokens[token] = name
    return token


def authorize(q):
    redirect, state = q.get('redirect_uri', ''), q.get('state', '')
    if 'cancel' in q or not account(q.get('login_hint', '')):
        back = {'error': 'access_denied', 'state': state,
                'error_description': 'The user has denied access to the scope requested by the client application.'}
    else:
        code = secrets.token_urlsafe(24)
        with lock:
            codes[code] = {'account': q['login_hint'], 'challenge': q.get('code_challenge'), 'redirect': redirect}
        back = {'code': code, 'state': state}
    return 302, '', {'Location': redirect + '?' + urlencode(back)}


def token(form):
    if form.get('grant_type') == 'authorization_code':
        with lock:
            grant = codes.pop(form.get('code', ''), None)
        verifier = form.get('code_verifier', '').encode()
        challenge = base64.urlsafe_b64encode(hashlib.sha256(verifier).digest()).rstrip(b'=').decode()
        if not grant or grant['challenge'] != challenge or grant['redirect'] != form.get('redirect_uri'):
            return 400, {'error': 'invalid_grant'}
        name = grant['account']
    elif form.get('grant_type') == 'refresh_token':
        with lock:
            name = tokens.get(form.get('refresh_token', ''))
        if not name:
            return 400, {'error': 'invalid_grant'}
    else:
        return 400, {'error': 'unsupported_grant_type'}
    return 200, {'token_type': 'Bearer', 'expires_in': 3600, 'scope': 'XboxLive.signin offline_access',
                 'access_token': issue('ms.', name), 'refresh_token': issue('rt.', name)}


def uhs(name):
    return hashlib.sha1(('uhs:' + name).encode()).hexdigest()[:20]


def sign_in(host, path, body, bearer):
    if host == 'login.microsoftonline.com' and path.endswith('/oauth2/v2.0/token'):
        return token({k: v[0] for k, v in parse_qs(body.decode()).items()})
    doc = json.loads(body or b'{}')
    if host == 'user.auth.xboxlive.com' and path == '/user/authenticate':
        name = tokens.get(doc.get('Properties', {}).get('RpsTicket', '')[2:])
        if not name:
            return 401, {}
        return 200, {'Token': issue('xbl.', name), 'DisplayClaims': {'xui': [{'uhs': uhs(name)}]}}
    if host == 'xsts.auth.xboxlive.com' and path == '/xsts/authorize':
        name = tokens.get((doc.get('Properties', {}).get('UserTokens') or [''])[0])
        if not name:
            return 401, {}
        if account(name).get('xerr'):
            return 401, {'Identity': '0', 'XErr': account(name)['xerr'], 'Message': ''}
        xid = str(int(hashlib.sha1(('xid:' + name).encode()).hexdigest()[:13], 16))
        return 200, {'Token': issue('xsts.', name), 'DisplayClaims': {'xui': [{'uhs': uhs(name), 'xid': xid}]}}
    if host == 'api.minecraftservices.com' and path == '/authentication/login_with_xbox':
        identity = doc.get('identityToken', '')
        name = tokens.get(identity.split(';', 1)[-1])
        if not name or identity != 'XBL3.0 x=%s;%s' % (uhs(name), identity.split(';', 1)[-1]):
            return 401, {}
        return 200, {'username': uhs(name), 'access_token': issue('mc.', name), 'token_type': 'Bearer',
                     'expires_in': 86400}
    if host == 'api.minecraftservices.com' and path == '/minecraft/profile':
        name = tokens.get(bearer or '')
        if not name or not bearer.startswith('mc.'):
            return 401, {}
        if account(name).get('ownsGame') is False:
            return 404, {'error': 'NOT_FOUND', 'errorMessage': 'The server has not found anything matching the request URI'}
        return 200, {'id': uuid.uuid5(uuid.NAMESPACE_URL, 'lorvitra:' + name).hex, 'name': name, 'skins': [], 'capes': []}
    return 404, {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def answer(self, status, body, headers=None):
        if isinstance(body, (dict, list)):
            body, headers = json.dumps(body), dict(headers or {}, **{'Content-Type': 'application/json'})
        data = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, body=None):
        host = (self.headers.get('Host') or '').split(':')[0]
        url = urlsplit(self.path)
        path = url.path
        if host == SITE:
            base = 'https://%s/' % host
            if path == '/manifest.json':
                return self.answer(200, manifest(base))
            if path == '/status.json':
                return self.answer(200, status())
            if path == '/' + site_doc()['packUrl'].split('/')[-1]:
                return self.answer(200, modpack(base, site_doc()))
            file = (HERE / ('pack' if path.startswith('/pack/') else 'site') /
                    (path[6:] if path.startswith('/pack/') else path[1:] or 'index.html')).resolve()
            if file.is_file() and HERE in file.parents:
                return self.answer(200, file.read_bytes())
            return self.answer(404, 'not found')
        if host == 'login.microsoftonline.com' and path.endswith('/oauth2/v2.0/authorize'):
            return self.answer(*authorize({k: v[0] for k, v in parse_qs(url.query).items()}))
        if host in ('login.microsoftonline.com', 'user.auth.xboxlive.com', 'xsts.auth.xboxlive.com',
                    'api.minecraftservices.com'):
            bearer = (self.headers.get('Authorization') or '').removeprefix('Bearer ')
            return self.answer(*sign_in(host, path, body, bearer))
        return self.answer(*mojang(host, path))

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route(self.rfile.read(int(self.headers.get('Content-Length') or 0)))


server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(PEM)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
