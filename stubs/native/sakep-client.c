/*
 * Stand-in for the vendor's native key-exchange library "sakep-client" (JNI methods of
 * com.samsung.security.client.jni.Bridge). A small working PIN-keyed exchange, not the vendor's:
 *   phone -> server hello: Ns (16 random bytes)
 *   peer  -> client hello: Nc (16) | HMAC(pin, "CH" | Ns | Nc)[0..16]   checked by parseClientHello
 *   phone -> server ack:   HMAC(pin, "SA" | Ns | Nc)[0..16]
 *   peer  -> client ack:   HMAC(pin, "CA" | Ns | Nc)[0..16]              checked by parseClientAck
 *   key K = HMAC(pin, "K" | Ns | Nc); a record is seq (4, big-endian) | text XOR stream | tag (16),
 *   stream block i = HMAC(K, "S" | seq | i), tag = HMAC(K, "T" | seq | cipher)[0..16].
 * HMAC is HMAC-SHA256. State is global: one session at a time.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint32_t h[8]; uint64_t len; uint8_t buf[64]; size_t n; } sha256;

static const uint32_t K256[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
    0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
    0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
    0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
    0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
    0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
    0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha_block(sha256 *s, const uint8_t *p) {
    uint32_t w[64], a[8];
    for (int i = 0; i < 16; i++) w[i] = (uint32_t) p[4*i] << 24 | p[4*i+1] << 16 | p[4*i+2] << 8 | p[4*i+3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i-15], 7) ^ ROR(w[i-15], 18) ^ (w[i-15] >> 3);
        uint32_t s1 = ROR(w[i-2], 17) ^ ROR(w[i-2], 19) ^ (w[i-2] >> 10);
        w[i] = w[i-16] + s0 + w[i-7] + s1;
    }
    memcpy(a, s->h, sizeof a);
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = a[7] + (ROR(a[4], 6) ^ ROR(a[4], 11) ^ ROR(a[4], 25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K256[i] + w[i];
        uint32_t t2 = (ROR(a[0], 2) ^ ROR(a[0], 13) ^ ROR(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
        memmove(a + 1, a, 7 * sizeof(uint32_t));
        a[4] += t1;
        a[0] = t1 + t2;
    }
    for (int i = 0; i < 8; i++) s->h[i] += a[i];
}

static void sha_init(sha256 *s) {
    static const uint32_t iv[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    memcpy(s->h, iv, sizeof iv);
    s->len = 0;
    s->n = 0;
}

static void sha_update(sha256 *s, const uint8_t *p, size_t len) {
    s->len += len;
    while (len--) {
        s->buf[s->n++] = *p++;
        if (s->n == 64) { sha_block(s, s->buf); s->n = 0; }
    }
}

static void sha_final(sha256 *s, uint8_t out[32]) {
    uint64_t bits = s->len * 8;
    uint8_t pad = 0x80, zero = 0, lenbuf[8];
    sha_update(s, &pad, 1);
    while (s->n != 56) sha_update(s, &zero, 1);
    for (int i = 0; i < 8; i++) lenbuf[i] = (uint8_t) (bits >> (56 - 8 * i));
    sha_update(s, lenbuf, 8);
    for (int i = 0; i < 8; i++) { out[4*i] = s->h[i] >> 24; out[4*i+1] = s->h[i] >> 16; out[4*i+2] = s->h[i] >> 8; out[4*i+3] = s->h[i]; }
}

/* HMAC-SHA256 of the concatenation of up to three parts. */
static void hmac(const uint8_t *key, size_t klen, const void *p1, size_t l1, const void *p2, size_t l2,
        const void *p3, size_t l3, uint8_t out[32]) {
    uint8_t k[64] = {0}, pad[64], inner[32];
    sha256 s;
    if (klen > 64) { sha_init(&s); sha_update(&s, key, klen); sha_final(&s, k); } else memcpy(k, key, klen);
    for (int i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha_init(&s); sha_update(&s, pad, 64);
    sha_update(&s, p1, l1); sha_update(&s, p2, l2); sha_update(&s, p3, l3);
    sha_final(&s, inner);
    for (int i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha_init(&s); sha_update(&s, pad, 64); sha_update(&s, inner, 32); sha_final(&s, out);
}

static uint8_t pin[64];
static size_t pinLen;
static uint8_t nonces[32]; /* Ns | Nc */
static uint8_t key[32];
static uint32_t sendSeq;

static void pinMac(const char *label, uint8_t out[32]) {
    hmac(pin, pinLen, label, strlen(label), nonces, 32, "", 0, out);
}

static jobject newBuffer(JNIEnv *env, const uint8_t *data, int len, int error) {
    jclass cls = (*env)->FindClass(env, "com/samsung/security/client/jni/Buffer");
    jobject buffer = (*env)->AllocObject(env, cls);
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    (*env)->SetObjectField(env, buffer, (*env)->GetFieldID(env, cls, "buffer", "[B"), array);
    (*env)->SetIntField(env, buffer, (*env)->GetFieldID(env, cls, "lenght", "I"), len);
    (*env)->SetIntField(env, buffer, (*env)->GetFieldID(env, cls, "errorCode", "I"), error);
    return buffer;
}

static void stream(uint32_t seq, uint8_t *data, size_t len) {
    uint8_t seqBytes[4] = {seq >> 24, seq >> 16, seq >> 8, seq}, block[32];
    for (size_t i = 0; i < len; i++) {
        if (i % 32 == 0) {
            uint8_t counter[4] = {0, 0, (i / 32) >> 8, i / 32};
            hmac(key, 32, "S", 1, seqBytes, 4, counter, 4, block);
        }
        data[i] ^= block[i % 32];
    }
}

JNIEXPORT jint JNICALL Java_com_samsung_security_client_jni_Bridge_initSPCContext(JNIEnv *env, jobject self,
        jstring first, jstring second) {
    const char *text = (*env)->GetStringUTFChars(env, first, NULL);
    pinLen = strlen(text) < sizeof pin ? strlen(text) : sizeof pin;
    memcpy(pin, text, pinLen);
    (*env)->ReleaseStringUTFChars(env, first, text);
    memset(nonces, 0, sizeof nonces);
    memset(key, 0, sizeof key);
    sendSeq = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_samsung_security_client_jni_Bridge_destroySPCContext(JNIEnv *env, jobject self) {
    pinLen = 0;
    memset(key, 0, sizeof key);
}

JNIEXPORT void JNICALL Java_com_samsung_security_client_jni_Bridge_clearSPCSessionContext(JNIEnv *env, jobject self) {
    memset(nonces, 0, sizeof nonces);
    memset(key, 0, sizeof key);
    sendSeq = 0;
}

JNIEXPORT jobject JNICALL Java_com_samsung_security_client_jni_Bridge_generateServerHello(JNIEnv *env, jobject self) {
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL || fread(nonces, 1, 16, random) != 16) {
        for (int i = 0; i < 16; i++) nonces[i] = (uint8_t) rand();
    }
    if (random != NULL) fclose(random);
    return newBuffer(env, nonces, 16, 0);
}

JNIEXPORT jint JNICALL Java_com_samsung_security_client_jni_Bridge_parseClientHello(JNIEnv *env, jobject self,
        jbyteArray hello, jint len) {
    uint8_t data[32], mac[32];
    if (len != 32) return -1;
    (*env)->GetByteArrayRegion(env, hello, 0, 32, (jbyte *) data);
    memcpy(nonces + 16, data, 16);
    pinMac("CH", mac);
    if (memcmp(mac, data + 16, 16) != 0) return -2;
    hmac(pin, pinLen, "K", 1, nonces, 32, "", 0, key);
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_samsung_security_client_jni_Bridge_generateServerAck(JNIEnv *env, jobject self) {
    uint8_t mac[32];
    pinMac("SA", mac);
    return newBuffer(env, mac, 16, 0);
}

JNIEXPORT jint JNICALL Java_com_samsung_security_client_jni_Bridge_parseClientAck(JNIEnv *env, jobject self,
        jbyteArray ack, jint len) {
    uint8_t data[16], mac[32];
    if (len != 16) return -1;
    (*env)->GetByteArrayRegion(env, ack, 0, 16, (jbyte *) data);
    pinMac("CA", mac);
    return memcmp(mac, data, 16) == 0 ? 0 : -2;
}

JNIEXPORT jobject JNICALL Java_com_samsung_security_client_jni_Bridge_generateRecordMsg(JNIEnv *env, jobject self,
        jstring msg) {
    const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
    size_t len = strlen(text);
    uint8_t *out = malloc(len + 20), mac[32];
    uint32_t seq = ++sendSeq;
    out[0] = seq >> 24; out[1] = seq >> 16; out[2] = seq >> 8; out[3] = seq;
    memcpy(out + 4, text, len);
    (*env)->ReleaseStringUTFChars(env, msg, text);
    stream(seq, out + 4, len);
    hmac(key, 32, "T", 1, out, 4 + len, "", 0, mac);
    memcpy(out + 4 + len, mac, 16);
    jobject buffer = newBuffer(env, out, (int) len + 20, 0);
    free(out);
    return buffer;
}

JNIEXPORT jobject JNICALL Java_com_samsung_security_client_jni_Bridge_parseRecordMsg(JNIEnv *env, jobject self,
        jbyteArray record, jint len) {
    uint8_t mac[32];
    if (len < 20) return newBuffer(env, (const uint8_t *) "", 0, -1);
    uint8_t *data = malloc(len);
    (*env)->GetByteArrayRegion(env, record, 0, len, (jbyte *) data);
    hmac(key, 32, "T", 1, data, len - 16, "", 0, mac);
    if (memcmp(mac, data + len - 16, 16) != 0) {
        free(data);
        return newBuffer(env, (const uint8_t *) "", 0, -2);
    }
    uint32_t seq = (uint32_t) data[0] << 24 | data[1] << 16 | data[2] << 8 | data[3];
    stream(seq, data + 4, len - 20);
    jobject buffer = newBuffer(env, data + 4, len - 20, 0);
    free(data);
    return buffer;
}
