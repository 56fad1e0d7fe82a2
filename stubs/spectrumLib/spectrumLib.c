/*
 * Stand-in for the DLP spectrum library (libspectrumLib), which no package registry serves. It
 * implements the three natives of TelderoNanoSDK on the byte layouts below, which the device
 * stand-in writes. Every number is little-endian; a configuration name is a byte count and then
 * that many bytes.
 *
 * scan configuration: u8 scan type, u16 pattern width, u16 points, u16 first wavelength (nm),
 *                     u16 last wavelength (nm), u8 name length, name.
 *                     The points are spread evenly from the first wavelength to the last.
 * scan data:          scan configuration, u8 PGA gain, i32 sample intensity at each point.
 * reference coefficients (the white reference scan):
 *                     u16 pattern width, u16 n, f64 wavelength x n, i32 intensity x n.
 * reference matrix:   u16 widths, u16 wavelengths, u16 width x widths, f64 wavelength x wavelengths,
 *                     i32 intensity x wavelengths for each width in turn.
 *
 * The white reference at a scan point is the reference scan's intensity there, scaled by the
 * matrix's intensity for the scan's width over that for the reference's width (the nearest widths
 * in the matrix). Between listed wavelengths values are interpolated linearly; outside, the edge
 * value holds. A buffer too short for what it announces gives null.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const uint8_t *p;
    size_t left;
    int ok;
} reader;

static const uint8_t *take(reader *r, size_t n) {
    if (!r->ok || r->left < n) {
        r->ok = 0;
        return NULL;
    }
    const uint8_t *at = r->p;
    r->p += n;
    r->left -= n;
    return at;
}

/* Clears ok, and gives 0, when fewer than count items of size bytes are left. */
static int fits(reader *r, int count, size_t size) {
    if (r->left / size < (size_t) count) r->ok = 0;
    return r->ok ? count : 0;
}

static uint64_t little(reader *r, int n) {
    const uint8_t *b = take(r, n);
    uint64_t v = 0;
    for (int i = n - 1; b && i >= 0; i--) v = v << 8 | b[i];
    return v;
}

static double f64(reader *r) {
    uint64_t bits = little(r, 8);
    double d;
    memcpy(&d, &bits, sizeof d);
    return d;
}

typedef struct {
    int type, width, points, first, last;
    char name[256];
} config;

static void read_config(reader *r, config *c) {
    c->type = (int) little(r, 1);
    c->width = (int) little(r, 2);
    c->points = (int) little(r, 2);
    c->first = (int) little(r, 2);
    c->last = (int) little(r, 2);
    int len = (int) little(r, 1);
    const uint8_t *name = take(r, len);
    c->name[0] = 0;
    if (name) {
        memcpy(c->name, name, len);
        c->name[len] = 0;
    }
}

static double interpolate(const double *x, const double *y, int n, double at) {
    if (n == 0) return 0;
    if (at <= x[0]) return y[0];
    for (int i = 1; i < n; i++) {
        if (at <= x[i]) return y[i - 1] + (y[i] - y[i - 1]) * (at - x[i - 1]) / (x[i] - x[i - 1]);
    }
    return y[n - 1];
}

static int nearest(const int *widths, int n, int width) {
    int best = 0;
    for (int i = 1; i < n; i++) {
        if (abs(widths[i] - width) < abs(widths[best] - width)) best = i;
    }
    return best;
}

static void bytes(JNIEnv *env, jbyteArray array, jbyte **data, jsize *len) {
    *len = (*env)->GetArrayLength(env, array);
    *data = (*env)->GetByteArrayElements(env, array, NULL);
}

static void set_doubles(JNIEnv *env, jclass cls, jobject obj, const char *field, const double *v, int n) {
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "[D"), a);
}

static void set_ints(JNIEnv *env, jclass cls, jobject obj, const char *field, const jint *v, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "[I"), a);
}

static jobject new_object(JNIEnv *env, jclass cls) {
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

JNIEXPORT jbyteArray JNICALL Java_com_teldero_tellspecnirscansdk_TelderoNanoSDK_dlpSpecGetCalibration(
        JNIEnv *env, jclass clazz, jintArray widths, jobjectArray intensities, jdoubleArray wavelengths) {
    if (!widths || !intensities || !wavelengths) return NULL;
    jsize nw = (*env)->GetArrayLength(env, widths);
    jsize nl = (*env)->GetArrayLength(env, wavelengths);
    jsize size = 4 + 2 * nw + 8 * nl + 4 * nw * nl;
    uint8_t *out = calloc(size, 1), *p = out;
    jint *w = (*env)->GetIntArrayElements(env, widths, NULL);
    jdouble *l = (*env)->GetDoubleArrayElements(env, wavelengths, NULL);

    p[0] = nw; p[1] = nw >> 8; p[2] = nl; p[3] = nl >> 8; p += 4;
    for (int i = 0; i < nw; i++, p += 2) { p[0] = w[i]; p[1] = w[i] >> 8; }
    for (int i = 0; i < nl; i++, p += 8) {
        uint64_t bits;
        memcpy(&bits, &l[i], sizeof bits);
        for (int b = 0; b < 8; b++) p[b] = bits >> (8 * b);
    }
    for (int i = 0; i < nw; i++) {
        jintArray row = (*env)->GetObjectArrayElement(env, intensities, i);
        jsize n = row ? (*env)->GetArrayLength(env, row) : 0;
        jint *v = row ? (*env)->GetIntArrayElements(env, row, NULL) : NULL;
        for (int k = 0; k < nl; k++, p += 4) {
            uint32_t x = k < n ? (uint32_t) v[k] : 0;
            for (int b = 0; b < 4; b++) p[b] = x >> (8 * b);
        }
        if (v) (*env)->ReleaseIntArrayElements(env, row, v, JNI_ABORT);
    }
    (*env)->ReleaseIntArrayElements(env, widths, w, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, wavelengths, l, JNI_ABORT);

    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_teldero_tellspecnirscansdk_TelderoNanoSDK_dlpSpecScanReadConfiguration(
        JNIEnv *env, jclass clazz, jbyteArray buffer) {
    jbyte *data;
    jsize len;
    bytes(env, buffer, &data, &len);
    reader r = {(const uint8_t *) data, (size_t) len, 1};
    config c;
    read_config(&r, &c);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    if (!r.ok) return NULL;

    jclass cls = (*env)->FindClass(env, "com/teldero/tellspecnirscansdk/containers/ScanConfiguration");
    jobject conf = new_object(env, cls);
    (*env)->SetObjectField(env, conf, (*env)->GetFieldID(env, cls, "name", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, c.name));
    return conf;
}

JNIEXPORT jobject JNICALL Java_com_teldero_tellspecnirscansdk_TelderoNanoSDK_dlpSpecScanInterpReference(
        JNIEnv *env, jclass clazz, jbyteArray scanned, jbyteArray reference, jbyteArray matrix) {
    jbyte *sd, *rd, *md;
    jsize sl, rl, ml;
    bytes(env, scanned, &sd, &sl);
    bytes(env, reference, &rd, &rl);
    bytes(env, matrix, &md, &ml);
    reader s = {(const uint8_t *) sd, (size_t) sl, 1};
    reader rr = {(const uint8_t *) rd, (size_t) rl, 1};
    reader m = {(const uint8_t *) md, (size_t) ml, 1};

    config c;
    read_config(&s, &c);
    int pga = (int) little(&s, 1);
    int n = fits(&s, c.points, 4);
    int refWidth = (int) little(&rr, 2), nr = fits(&rr, (int) little(&rr, 2), 12);
    int nw = (int) little(&m, 2), nl = (int) little(&m, 2);
    nl = fits(&m, nl, 8 + 4 * (size_t) nw);
    nw = fits(&m, nw, 2);

    double *wl = calloc(n + 1, sizeof(double));
    jint *sample = calloc(n + 1, sizeof(jint)), *white = calloc(n + 1, sizeof(jint));
    double *rx = calloc(nr + 1, sizeof(double)), *ry = calloc(nr + 1, sizeof(double));
    int *widths = calloc(nw + 1, sizeof(int));
    double *mx = calloc(nl + 1, sizeof(double)), *my = calloc((size_t) nw * nl + 1, sizeof(double));

    for (int i = 0; i < n; i++) sample[i] = (jint) little(&s, 4);
    for (int i = 0; i < nr; i++) rx[i] = f64(&rr);
    for (int i = 0; i < nr; i++) ry[i] = (int32_t) little(&rr, 4);
    for (int i = 0; i < nw; i++) widths[i] = (int) little(&m, 2);
    for (int i = 0; i < nl; i++) mx[i] = f64(&m);
    for (int i = 0; i < nw * nl; i++) my[i] = (int32_t) little(&m, 4);

    jobject results = NULL;
    if (s.ok && rr.ok && m.ok && nw > 0) {
        const double *scanRow = my + (size_t) nearest(widths, nw, c.width) * nl;
        const double *refRow = my + (size_t) nearest(widths, nw, refWidth) * nl;
        for (int i = 0; i < n; i++) {
            wl[i] = n > 1 ? c.first + (double) (c.last - c.first) * i / (n - 1) : c.first;
            double ref = interpolate(rx, ry, nr, wl[i]);
            double below = interpolate(mx, refRow, nl, wl[i]);
            if (below != 0) ref *= interpolate(mx, scanRow, nl, wl[i]) / below;
            white[i] = (jint) lround(ref);
        }
        jclass cls = (*env)->FindClass(env, "com/teldero/tellspecnirscansdk/containers/ScanResults");
        results = new_object(env, cls);
        set_doubles(env, cls, results, "originalWavelength", wl, n);
        set_ints(env, cls, results, "originalIntensity", sample, n);
        set_doubles(env, cls, results, "whiteReferenceWavelength", wl, n);
        set_ints(env, cls, results, "whiteReferenceIntensity", white, n);
        (*env)->SetIntField(env, results, (*env)->GetFieldID(env, cls, "originaLength", "I"), n);
        (*env)->SetIntField(env, results, (*env)->GetFieldID(env, cls, "whiteReferenceLength", "I"), n);
        (*env)->SetIntField(env, results, (*env)->GetFieldID(env, cls, "pga", "I"), pga);
        (*env)->SetObjectField(env, results, (*env)->GetFieldID(env, cls, "info", "Ljava/lang/String;"),
                               (*env)->NewStringUTF(env, c.name));
    }

    free(wl); free(sample); free(white); free(rx); free(ry); free(widths); free(mx); free(my);
    (*env)->ReleaseByteArrayElements(env, scanned, sd, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, reference, rd, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, matrix, md, JNI_ABORT);
    return results;
}
