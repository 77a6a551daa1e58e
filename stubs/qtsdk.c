/*
 * Stand-in for the vendor's native client SDK (libqtsdk, loaded as libQssClientFacade-0), which
 * can't be had here. It exports the calls that SdkLib declares, with those signatures.
 *
 * The vendor's crypto card is played by OpenSSL's libcrypto: AES-CBC chosen by the key's length
 * (16, 24 or 32 bytes), a random IV in front of the ciphertext, PKCS#7 padding.
 *
 * Output buffers stay owned by this library: each thread has one, reused by its next call, so the
 * caller copies the bytes out before it calls again and never frees them.
 */
#include <pthread.h>
#include <stdlib.h>

#include <openssl/evp.h>
#include <openssl/rand.h>

#define RESULT_SUCCESS            0
#define RESULT_FAIL              -1
#define RESULT_CONNECT_TIME_OUT  -2

#define IV_LEN 16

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
