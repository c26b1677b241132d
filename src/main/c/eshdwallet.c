/*
 * libeshdwallet: the native core of EsHDWallet. It builds the key's APDUs and sends each one
 * through com.mividex.transmit.EsTransmitterJni.sendApdu.
 *
 * Results: 0 when the key answers 90 00; 0xE0610000 | SW for any other status word; the
 * transport's own code when sending fails; 0xE0603004 for a bad argument; 0xE0603005 when the
 * caller's buffer is too small.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define ES_ERR_TRANSMIT ((jint) 0xE0601701)
#define ES_ERR_PARAM    ((jint) 0xE0603004)
#define ES_ERR_BUFFER   ((jint) 0xE0603005)
#define ES_SW_BASE      0xE0610000u

#define MAX_PATH_DEPTH  10
#define PATH_SIZE       (1 + 4 * MAX_PATH_DEPTH)
#define RESPONSE_SIZE   1024
#define MAX_LC          0xFFFF

/*
 * Sends one APDU. On success the answer, without its status word, is in response and its
 * length in *dataLen.
 */
static jint transmit(JNIEnv *env, const unsigned char *apdu, int apduLen,
                     unsigned char *response, int *dataLen)
{
    jclass cls;
    jmethodID mid;
    jbyteArray jsend, jrecv;
    jintArray jrecvLen;
    jint ret, n = RESPONSE_SIZE;
    unsigned int sw;

    cls = (*env)->FindClass(env, "com/mividex/transmit/EsTransmitterJni");
    mid = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, "sendApdu", "([BI[B[I)I");
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return ES_ERR_TRANSMIT;
    }
    jsend = (*env)->NewByteArray(env, apduLen);
    (*env)->SetByteArrayRegion(env, jsend, 0, apduLen, (const jbyte *) apdu);
    jrecv = (*env)->NewByteArray(env, RESPONSE_SIZE);
    jrecvLen = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, jrecvLen, 0, 1, &n);

    ret = (*env)->CallStaticIntMethod(env, cls, mid, jsend, (jint) apduLen, jrecv, jrecvLen);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ret = ES_ERR_TRANSMIT;
    }
    if (ret == 0) {
        (*env)->GetIntArrayRegion(env, jrecvLen, 0, 1, &n);
        if (n < 2 || n > RESPONSE_SIZE) {
            ret = ES_ERR_TRANSMIT;
        } else {
            (*env)->GetByteArrayRegion(env, jrecv, 0, n, (jbyte *) response);
            sw = ((unsigned int) response[n - 2] << 8) | response[n - 1];
            if (sw == 0x9000) {
                *dataLen = n - 2;
            } else {
                ret = (jint) (ES_SW_BASE | sw);
            }
        }
    }
    (*env)->DeleteLocalRef(env, jsend);
    (*env)->DeleteLocalRef(env, jrecv);
    (*env)->DeleteLocalRef(env, jrecvLen);
    (*env)->DeleteLocalRef(env, cls);
    return ret;
}

/*
 * Encodes the key path text [start, end), such as m/44'/0'/0'/0/0, as one byte n, then n
 * indexes of 4 bytes, big-endian; ' or h marks a hardened index (| 0x80000000). An empty text
 * encodes as n = 0 where optional is set.
 *
 * Returns the encoded length, or -1 when the text is not a path.
 */
static int encode_path(const char *start, const char *end, int optional, unsigned char *out)
{
    const char *p = start;
    int n = 0, len = 1;
    unsigned long index;

    out[0] = 0;
    if (p == end) {
        return optional ? 1 : -1;
    }
    if (*p++ != 'm') {
        return -1;
    }
    while (p < end && *p == '/') {
        if (++p == end || *p < '0' || *p > '9' || n == MAX_PATH_DEPTH) {
            return -1;
        }
        index = 0;
        while (p < end && *p >= '0' && *p <= '9') {
            index = index * 10 + (unsigned long) (*p++ - '0');
            if (index >= 0x80000000UL) {
                return -1;
            }
        }
        if (p < end && (*p == '\'' || *p == 'h')) {
            index |= 0x80000000UL;
            p++;
        }
        out[len++] = (unsigned char) (index >> 24);
        out[len++] = (unsigned char) (index >> 16);
        out[len++] = (unsigned char) (index >> 8);
        out[len++] = (unsigned char) index;
        n++;
    }
    if (p != end) {
        return -1;
    }
    out[0] = (unsigned char) n;
    return len;
}

static int encode_jpath(JNIEnv *env, jstring path, int optional, unsigned char *out)
{
    const char *text;
    int len;

    if (path == NULL) {
        return encode_path(NULL, NULL, optional, out);
    }
    text = (*env)->GetStringUTFChars(env, path, NULL);
    len = encode_path(text, text + strlen(text), optional, out);
    (*env)->ReleaseStringUTFChars(env, path, text);
    return len;
}

static jint capacity(JNIEnv *env, jbyteArray out, jintArray outLen)
{
    jint cap;

    (*env)->GetIntArrayRegion(env, outLen, 0, 1, &cap);
    if (cap > (*env)->GetArrayLength(env, out)) {
        cap = (*env)->GetArrayLength(env, out);
    }
    return cap;
}

/*
 * EXPORT PUBLIC KEY, 80 30 P1 00 Lc path, once for each path of keyPath (paths joined by |);
 * the keys follow one another in pubkey.
 */
JNIEXPORT jint JNICALL Java_com_mividex_eshdwallet_EsHDWallet_EsExportPublicKey(
        JNIEnv *env, jobject thiz, jstring keyPath, jint pubkeyFormat, jbyteArray pubkey,
        jintArray pubkeyLen)
{
    unsigned char apdu[5 + PATH_SIZE];
    unsigned char response[RESPONSE_SIZE];
    const char *text, *start, *end;
    int pathLen, dataLen = 0;
    jint cap, total = 0, ret = 0;

    if (keyPath == NULL || pubkey == NULL || pubkeyLen == NULL) {
        return ES_ERR_PARAM;
    }
    cap = capacity(env, pubkey, pubkeyLen);
    text = (*env)->GetStringUTFChars(env, keyPath, NULL);
    start = text;
    do {
        end = strchr(start, '|');
        if (end == NULL) {
            end = start + strlen(start);
        }
        pathLen = encode_path(start, end, 0, apdu + 5);
        if (pathLen < 0) {
            ret = ES_ERR_PARAM;
            break;
        }
        apdu[0] = 0x80;
        apdu[1] = 0x30;
        apdu[2] = (unsigned char) pubkeyFormat;
        apdu[3] = 0x00;
        apdu[4] = (unsigned char) pathLen;
        ret = transmit(env, apdu, 5 + pathLen, response, &dataLen);
        if (ret != 0) {
            break;
        }
        if (total + dataLen > cap) {
            ret = ES_ERR_BUFFER;
            break;
        }
        (*env)->SetByteArrayRegion(env, pubkey, total, dataLen, (const jbyte *) response);
        total += dataLen;
        start = end + 1;
    } while (*end != '\0');
    (*env)->ReleaseStringUTFChars(env, keyPath, text);

    if (ret == 0) {
        (*env)->SetIntArrayRegion(env, pubkeyLen, 0, 1, &total);
    }
    return ret;
}

/*
 * SIGN, 80 40 00 00 00 Lc1 Lc2 with the main path, the change path (n may be 0) and the
 * message's bytes.
 */
JNIEXPORT jint JNICALL Java_com_mividex_eshdwallet_EsHDWallet_EsSignData(
        JNIEnv *env, jobject thiz, jstring message, jint messageLen, jstring mainKeyPath,
        jstring changeKeyPath, jbyteArray signData, jintArray signDataLen)
{
    unsigned char mainPath[PATH_SIZE], changePath[PATH_SIZE];
    unsigned char response[RESPONSE_SIZE];
    unsigned char *apdu;
    const char *text;
    int mainLen, changeLen, textLen, lc, dataLen = 0;
    jint ret;

    if (message == NULL || messageLen <= 0 || signData == NULL || signDataLen == NULL) {
        return ES_ERR_PARAM;
    }
    mainLen = encode_jpath(env, mainKeyPath, 0, mainPath);
    changeLen = encode_jpath(env, changeKeyPath, 1, changePath);
    if (mainLen < 0 || changeLen < 0) {
        return ES_ERR_PARAM;
    }

    text = (*env)->GetStringUTFChars(env, message, NULL);
    textLen = (int) strlen(text);
    lc = mainLen + changeLen + textLen;
    if (textLen == 0 || lc > MAX_LC) {
        (*env)->ReleaseStringUTFChars(env, message, text);
        return ES_ERR_PARAM;
    }
    apdu = malloc(7 + lc);
    if (apdu == NULL) {
        (*env)->ReleaseStringUTFChars(env, message, text);
        return ES_ERR_BUFFER;
    }
    apdu[0] = 0x80;
    apdu[1] = 0x40;
    apdu[2] = 0x00;
    apdu[3] = 0x00;
    apdu[4] = 0x00;
    apdu[5] = (unsigned char) (lc >> 8);
    apdu[6] = (unsigned char) lc;
    memcpy(apdu + 7, mainPath, mainLen);
    memcpy(apdu + 7 + mainLen, changePath, changeLen);
    memcpy(apdu + 7 + mainLen + changeLen, text, textLen);
    (*env)->ReleaseStringUTFChars(env, message, text);

    ret = transmit(env, apdu, 7 + lc, response, &dataLen);
    free(apdu);
    if (ret == 0) {
        if (dataLen > capacity(env, signData, signDataLen)) {
            return ES_ERR_BUFFER;
        }
        (*env)->SetByteArrayRegion(env, signData, 0, dataLen, (const jbyte *) response);
        (*env)->SetIntArrayRegion(env, signDataLen, 0, 1, (const jint *) &dataLen);
    }
    return ret;
}

static jint pin_command(JNIEnv *env, unsigned char ins)
{
    unsigned char apdu[4] = {0x80, ins, 0x00, 0x00};
    unsigned char response[RESPONSE_SIZE];
    int dataLen = 0;

    return transmit(env, apdu, sizeof(apdu), response, &dataLen);
}

/* VERIFY PIN, 80 20 00 00: the user types the PIN on the key. */
JNIEXPORT jint JNICALL Java_com_mividex_eshdwallet_EsHDWallet_EsVerifyPin(JNIEnv *env, jobject thiz)
{
    return pin_command(env, 0x20);
}

/* CHANGE PIN, 80 24 00 00: the user types the old and the new PIN on the key. */
JNIEXPORT jint JNICALL Java_com_mividex_eshdwallet_EsHDWallet_EsChangePin(JNIEnv *env, jobject thiz)
{
    return pin_command(env, 0x24);
}
