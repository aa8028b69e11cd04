# Stand-in for the netlog backend and update server (BuildConfig.BASE_URL, UPDATE_URL), in memory.
import http.server, json, random, socket, sys, time, uuid

codes, uid_of_token, sent = set(), {}, {}
version = (sys.argv[2:5] or ['16', '1.0.16']) + ['']


def new_code():
    codes.add(code := '%06d' % random.randrange(10 ** 6))
    return code


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split('?')[0]
        body = self.rfile.read(int(self.headers['Content-Length'] or 0)).decode()
        uid = uid_of_token.get(str(self.headers['Authorization']).removeprefix('Bearer '))
        status, answer = 200, None
        if path == '/cabinet/code':
            answer = 'Код подключения: ' + new_code()
        elif path[9:] in sent:  # /cabinet/UID
            answer = sent[path[9:]]
        elif path == '/api/pair' and (code := json.loads(body)['code']) in codes:
            codes.remove(code)
            answer = {'token': uuid.uuid4().hex, 'uid': uuid.uuid4().hex[:8]}
            uid_of_token[answer['token']] = answer['uid']
            sent[answer['uid']] = ''
        elif path == '/api/pair':
            status, answer = 400, {'error': 'Код не подошёл.'}
        elif path == '/api/latest':
            answer = {'versionCode': int(version[0]), 'versionName': version[1], 'apk' if version[2] else 'page': f'http://{self.headers["Host"]}/netlog.apk'}
        elif path == '/netlog.apk':
            answer = open(version[2], 'rb').read()
        elif not uid:
            status, answer = 401, {'error': 'Телефон не привязан.'}
        elif path == '/api/code':
            answer = {'code': new_code()}
        elif path == '/api/ip':
            answer = {'ip': self.client_address[0].removeprefix('::ffff:')}
        elif path == '/api/upload':
            sent[uid] += time.ctime() + '\n' + body.replace('},{', '},\n{') + '\n\n'
            answer = {'hours': len({row['hour'] for kind in ('traffic', 'usage', 'totals', 'unknown') for row in json.loads(body)[kind]})}
        else:
            status, answer = 404, {'error': 'Не найдено.'}
        if type(answer) is dict:
            answer = json.dumps(answer, ensure_ascii=False)
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.end_headers()
        self.wfile.write(answer if type(answer) is bytes else answer.encode())

    do_POST = do_GET


http.server.HTTPServer.address_family = socket.AF_INET6  # and IPv4: 127.0.0.1 and [::1] both reach it
http.server.HTTPServer(('::', int(sys.argv[1])), Handler).serve_forever()
