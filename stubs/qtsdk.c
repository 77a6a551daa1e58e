/*
 * Stand-in for the vendor's native client SDK (libqtsdk, loaded as libQssClientFacade-0), which
 * can't be had here. It exports the calls that SdkLib declares, with those signatures.
 *
 * The vendor's crypto card is played by OpenSSL's libcrypto: AES-CBC chosen by the key's length
 * (16, 24 or 32 bytes), a random IV in front of the ciphertext, PKCS#7 padding.
 *
 * The clients talk to the key server stand-in, stubs/keyserver.py, over TCP with its line-based
 * protocol. A handle made with the debug flag set writes one line to stderr for each call on it.
 *
 * Output buffers stay owned by this library: each thread has one, reused by its next call, so the
 * caller copies the bytes out before it calls again and never frees them.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include <openssl/evp.h>
#include <openssl/rand.h>

#define RESULT_SUCCESS            0
#define RESULT_FAIL              -1
#define RESULT_CONNECT_TIME_OUT  -2

#define IV_LEN 16
#define DEFAULT_TIMEOUT_SECONDS 10

/* A session key that the key server handed out, under its key session id. */
struct session {
    int64_t id;
    int keyLength;
    unsigned char *key;
    struct session *next;
};

/* The handle behind both client kinds: a connection to the key server and what it gave. */
typedef struct {
    int debug;
    int fd;
    int connTimeout;
    int respTimeout;
    struct session *sessions;
} client_t;

static pthread_key_t out_key;
static pthread_once_t out_once = PTHREAD_ONCE_INIT;

static void out_init(void) { pthread_key_create(&out_key, free); }

/* This thread's output buffer, grown to at least size bytes; NULL when it can't be. */
static unsigned char *out_buffer(size_t size)
{
    pthread_once(&out_once, out_init);
    unsigned char *buf = realloc(pthread_getspecific(out_key), size ? size : 1);
    if (buf)
        pthread_setspecific(out_key, buf);
    return buf;
}

static const EVP_CIPHER *cipher_for(int keyLength)
{
    switch (keyLength) {
    case 16: return EVP_aes_128_cbc();
    case 24: return EVP_aes_192_cbc();
    case 32: return EVP_aes_256_cbc();
    default: return NULL;
    }
}

/* Encrypts (enc = 1) or decrypts (enc = 0) into this thread's output buffer. */
static int aes_crypt(int enc, const unsigned char *input, int inputLength,
                     const unsigned char *key, int keyLength,
                     unsigned char **output, int *outputLength)
{
    const EVP_CIPHER *cipher = cipher_for(keyLength);
    if (!cipher || !key || !output || !outputLength || inputLength < 0 || (!input && inputLength))
        return RESULT_FAIL;
    if (!enc && inputLength < IV_LEN)
        return RESULT_FAIL;

    unsigned char *out = out_buffer((size_t)inputLength + 2 * IV_LEN);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (!out || !ctx) {
        EVP_CIPHER_CTX_free(ctx);
        return RESULT_FAIL;
    }

    const unsigned char *iv = input;
    unsigned char *dst = out;
    int n = 0, last = 0, ok;
    if (enc) {
        ok = RAND_bytes(out, IV_LEN) == 1;
        iv = out;
        dst = out + IV_LEN;
    } else {
        ok = 1;
        input += IV_LEN;
        inputLength -= IV_LEN;
    }
    ok = ok && EVP_CipherInit_ex(ctx, cipher, NULL, key, iv, enc) == 1
            && EVP_CipherUpdate(ctx, dst, &n, input, inputLength) == 1
            && EVP_CipherFinal_ex(ctx, dst + n, &last) == 1;
    EVP_CIPHER_CTX_free(ctx);
    if (!ok)
        return RESULT_FAIL;

    *output = out;
    *outputLength = (int)(dst - out) + n + last;
    return RESULT_SUCCESS;
}

int qss_encrypt(const unsigned char *input, int inputLength, const unsigned char *key, int keyLength,
                unsigned char **output, int *outputLength)
{
    return aes_crypt(1, input, inputLength, key, keyLength, output, outputLength);
}

int qss_decrypt(const unsigned char *input, int inputLength, const unsigned char *key, int keyLength,
                unsigned char **output, int *outputLength)
{
    return aes_crypt(0, input, inputLength, key, keyLength, output, outputLength);
}

/* The crypto card here is libcrypto: present when it can hand out the AES cipher. */
int qss_detect_device(void)
{
    EVP_CIPHER *aes = EVP_CIPHER_fetch(NULL, "AES-128-CBC", NULL);
    EVP_CIPHER_free(aes);
    return aes ? RESULT_SUCCESS : RESULT_FAIL;
}

void facade_noop(void)
{
}

/* ---- key server connection ---- */

static int traced(const client_t *c, const char *call, int ret)
{
    if (c && c->debug)
        fprintf(stderr, "qtsdk: %s -> %d\n", call, ret);
    return ret;
}

static int nibble(char h)
{
    return h >= '0' && h <= '9' ? h - '0' : h >= 'a' && h <= 'f' ? h - 'a' + 10 : -1;
}

/* The bytes that hex spells, in a new buffer; NULL when it isn't lower-case hex. */
static unsigned char *hex_decode(const char *hex, int *length)
{
    size_t hexLength = strlen(hex), n = hexLength / 2;
    unsigned char *bytes = hexLength % 2 ? NULL : malloc(n + 1);
    for (size_t i = 0; bytes && i < n; i++) {
        int hi = nibble(hex[2 * i]), lo = nibble(hex[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(bytes);
            return NULL;
        }
        bytes[i] = (unsigned char)(hi << 4 | lo);
    }
    *length = (int)n;
    return bytes;
}

static char *hex_encode(const unsigned char *bytes, size_t length)
{
    char *hex = malloc(2 * length + 1);
    for (size_t i = 0; hex && i < length; i++)
        sprintf(hex + 2 * i, "%02x", bytes[i]);
    if (hex)
        hex[2 * length] = '\0';
    return hex;
}

/* Copies bytes into this thread's output buffer and hands that out. */
static int hand_out(const unsigned char *bytes, int length, unsigned char **output, int *outputLength)
{
    unsigned char *out = output && outputLength ? out_buffer((size_t)length) : NULL;
    if (!out)
        return RESULT_FAIL;
    memcpy(out, bytes, (size_t)length);
    *output = out;
    *outputLength = length;
    return RESULT_SUCCESS;
}

static int connect_one(const struct addrinfo *a, int timeoutSeconds, int *fd)
{
    int s = socket(a->ai_family, a->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, a->ai_protocol);
    if (s < 0)
        return RESULT_FAIL;
    int ret = RESULT_SUCCESS;
    if (connect(s, a->ai_addr, a->ai_addrlen) != 0) {
        struct pollfd p = { s, POLLOUT, 0 };
        int n = errno == EINPROGRESS ? poll(&p, 1, timeoutSeconds * 1000) : -1, err = 0;
        socklen_t len = sizeof err;
        if (n == 0)
            ret = RESULT_CONNECT_TIME_OUT;
        else if (n < 0 || getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err)
            ret = RESULT_FAIL;
    }
    if (ret == RESULT_SUCCESS && fcntl(s, F_SETFL, 0) == 0) {
        *fd = s;
        return ret;
    }
    close(s);
    return ret == RESULT_SUCCESS ? RESULT_FAIL : ret;
}

/* Replaces the handle's connection with a new one to host:port, bounded by its connect timeout. */
static int open_connection(client_t *c, const char *host, int port)
{
    char service[16];
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *addrs, *a;
    if (c->fd >= 0)
        close(c->fd);
    c->fd = -1;
    snprintf(service, sizeof service, "%d", port);
    if (!host || getaddrinfo(host, service, &hints, &addrs) != 0)
        return RESULT_FAIL;
    int ret = RESULT_FAIL;
    for (a = addrs; a && ret == RESULT_FAIL; a = a->ai_next)
        ret = connect_one(a, c->connTimeout, &c->fd);
    freeaddrinfo(addrs);
    return ret;
}

/* One line from the server, waiting at most timeoutSeconds for each part; NULL on failure. */
static char *read_line(int fd, int timeoutSeconds)
{
    size_t len = 0, cap = 256;
    char *line = malloc(cap);
    while (line) {
        struct pollfd p = { fd, POLLIN, 0 };
        int ready = poll(&p, 1, timeoutSeconds * 1000);
        if (ready < 0 && errno == EINTR)
            continue;
        ssize_t n = ready == 1 ? recv(fd, line + len, cap - len - 1, 0) : -1;
        if (n <= 0)
            break;
        len += (size_t)n;
        char *end = memchr(line, '\n', len);
        if (end) {
            *end = '\0';
            return line;
        }
        if (len + 1 == cap) {
            char *bigger = realloc(line, cap * 2);
            if (!bigger)
                break;
            line = bigger;
            cap *= 2;
        }
    }
    free(line);
    return NULL;
}

/*
 * Sends one request line and waits for the answer: RESULT_SUCCESS for an "OK" line, which is left
 * in *answer for the caller to free; the code of a "NO <code>" line; RESULT_FAIL when there is no
 * connection or the answer doesn't come in time.
 */
static int request(client_t *c, char **answer, const char *format, ...)
{
    char *line = NULL, *reply = NULL;
    va_list args;
    va_start(args, format);
    int len = c->fd < 0 ? -1 : vasprintf(&line, format, args);
    va_end(args);
    if (len < 0)
        line = NULL;
    for (int sent = 0, n = 0; len >= 0 && sent < len; sent += n)
        if ((n = (int)send(c->fd, line + sent, (size_t)(len - sent), MSG_NOSIGNAL)) <= 0)
            len = -1;
    if (len >= 0)
        reply = read_line(c->fd, c->respTimeout);
    free(line);
    if (reply && strncmp(reply, "OK", 2) == 0) {
        if (answer)
            *answer = reply;
        else
            free(reply);
        return RESULT_SUCCESS;
    }
    int code = reply && strncmp(reply, "NO ", 3) == 0 ? atoi(reply + 3) : RESULT_FAIL;
    free(reply);
    return code < 0 ? code : RESULT_FAIL;
}

static client_t *client_new(int debug, const char *call)
{
    client_t *c = calloc(1, sizeof *c);
    if (c) {
        c->debug = debug;
        c->fd = -1;
        c->connTimeout = c->respTimeout = DEFAULT_TIMEOUT_SECONDS;
    }
    traced(c, call, RESULT_SUCCESS);
    return c;
}

static void client_free(client_t *c, const char *call)
{
    if (!c)
        return;
    traced(c, call, RESULT_SUCCESS);
    if (c->fd >= 0)
        close(c->fd);
    while (c->sessions) {
        struct session *next = c->sessions->next;
        free(c->sessions->key);
        free(c->sessions);
        c->sessions = next;
    }
    free(c);
}

/* ---- qssc: the user's side ---- */

void *qssc_client_new(int debug)
{
    return client_new(debug, __func__);
}

void qssc_client_free(client_t *c)
{
    client_free(c, __func__);
}

int qssc_client_auth(client_t *c, const char *host, int port, const char *userPin)
{
    if (!c)
        return RESULT_FAIL;
    int ret = open_connection(c, host, port);
    if (ret == RESULT_SUCCESS)
        ret = request(c, NULL, "AUTH %s\n", userPin ? userPin : "");
    return traced(c, __func__, ret == RESULT_SUCCESS ? ret : RESULT_FAIL);
}

int qssc_client_get_tickets(client_t *c, const char *remoteIpAddress, int keySize,
                            unsigned char **keyTickets, int *keyTicketsLength, int64_t *keySessionId)
{
    char *answer = NULL, *ticketHex = NULL, *keyHex = NULL;
    unsigned char *ticket = NULL;
    struct session *s = NULL;
    long long id;
    int ticketLength, ret = c ? request(c, &answer, "TICKET %s %d\n",
                                        remoteIpAddress ? remoteIpAddress : "", keySize)
                              : RESULT_FAIL;
    if (ret == RESULT_SUCCESS) {
        ret = RESULT_FAIL;
        if (sscanf(answer, "OK %ms %lld %ms", &ticketHex, &id, &keyHex) == 3
                && (s = calloc(1, sizeof *s)) != NULL
                && (ticket = hex_decode(ticketHex, &ticketLength)) != NULL
                && (s->key = hex_decode(keyHex, &s->keyLength)) != NULL
                && hand_out(ticket, ticketLength, keyTickets, keyTicketsLength) == RESULT_SUCCESS
                && keySessionId) {
            s->id = *keySessionId = id;
            s->next = c->sessions;
            c->sessions = s;
            s = NULL;
            ret = RESULT_SUCCESS;
        }
    }
    if (s)
        free(s->key);
    free(s);
    free(ticket);
    free(ticketHex);
    free(keyHex);
    free(answer);
    return traced(c, __func__, ret);
}

static int session_crypt(client_t *c, int enc, int64_t keyId, const unsigned char *input,
                         int inputLength, unsigned char **output, int *outputLength)
{
    struct session *s = c ? c->sessions : NULL;
    while (s && s->id != keyId)
        s = s->next;
    int ret = s ? aes_crypt(enc, input, inputLength, s->key, s->keyLength, output, outputLength)
                : RESULT_FAIL;
    return traced(c, enc ? "qssc_client_encrypt" : "qssc_client_decrypt", ret);
}

int qssc_client_encrypt(client_t *c, int64_t keyId, const unsigned char *input, int inputLength,
                        unsigned char **output, int *outputLength)
{
    return session_crypt(c, 1, keyId, input, inputLength, output, outputLength);
}

int qssc_client_decrypt(client_t *c, int64_t keyId, const unsigned char *input, int inputLength,
                        unsigned char **output, int *outputLength)
{
    return session_crypt(c, 0, keyId, input, inputLength, output, outputLength);
}

/* ---- qkds: the device's side ---- */

void *qkds_client_new(int debug)
{
    return client_new(debug, __func__);
}

void qkds_client_free(client_t *c)
{
    client_free(c, __func__);
}

int qkds_client_set_conn_timeout(client_t *c, int timeout)
{
    int ok = c && timeout >= 1;
    if (ok)
        c->connTimeout = timeout;
    return traced(c, __func__, ok ? RESULT_SUCCESS : RESULT_FAIL);
}

int qkds_client_set_resp_timeout(client_t *c, int timeout)
{
    int ok = c && timeout >= 1;
    if (ok)
        c->respTimeout = timeout;
    return traced(c, __func__, ok ? RESULT_SUCCESS : RESULT_FAIL);
}

int qkds_client_connect(client_t *c, const char *host, int port)
{
    return traced(c, __func__, c ? open_connection(c, host, port) : RESULT_FAIL);
}

int qkds_client_auth(client_t *c, int devId, const char *preKeyFile)
{
    FILE *f = c && c->fd >= 0 && preKeyFile ? fopen(preKeyFile, "rb") : NULL;
    unsigned char *key = NULL;
    char *hex = NULL;
    long size;
    if (f && fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
            && (key = malloc((size_t)size + 1)) != NULL && fread(key, 1, (size_t)size, f) == (size_t)size)
        hex = hex_encode(key, (size_t)size);
    if (f)
        fclose(f);
    int ret = hex ? request(c, NULL, "DEVICE %d %s\n", devId, hex) : RESULT_FAIL;
    free(key);
    free(hex);
    return traced(c, __func__, ret == RESULT_SUCCESS ? ret : RESULT_FAIL);
}

/* The key for a ticket on success, else the server's code. */
int qkds_client_get_key(client_t *c, int devId, const unsigned char *ticket, int ticketLength,
                        unsigned char **output, int *outputLength)
{
    char *hex = c && ticket && ticketLength >= 0 ? hex_encode(ticket, (size_t)ticketLength) : NULL;
    char *answer = NULL, *keyHex = NULL;
    unsigned char *key = NULL;
    int keyLength, ret = hex ? request(c, &answer, "KEY %d %s\n", devId, hex) : RESULT_FAIL;
    if (ret == RESULT_SUCCESS)
        ret = sscanf(answer, "OK %ms", &keyHex) == 1 && (key = hex_decode(keyHex, &keyLength)) != NULL
                ? hand_out(key, keyLength, output, outputLength) : RESULT_FAIL;
    free(key);
    free(keyHex);
    free(answer);
    free(hex);
    return traced(c, __func__, ret);
}
