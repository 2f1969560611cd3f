/*
 * Stand-in for the native library "pdf" behind com.obnomex.pdf.engine.PDFCore (the real renderer is
 * not to be had). It opens the PDF file, counts its pages by walking the page tree (/Root -> /Pages
 * -> /Kids, falling back to the /Type /Page objects in file order) and reads each page's MediaBox
 * (inherited from its parents when absent). Rendering draws a plain white page with a grey frame
 * into the Bitmap through JNI calls on the Bitmap object (eraseColor, setPixels). The render calls
 * take (fullWidth, fullHeight, left, top, width, height): the page scaled to fullWidth x fullHeight,
 * of which the region at left/top of width x height is drawn into the bitmap.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <stdint.h>

typedef struct {
    int count;
    double *boxes; /* 4 numbers per page: llx lly urx ury */
    int selected;
} Doc;

typedef struct {
    char *buf;
    long len;
    long *objStart; /* body start of object n, -1 if absent */
    long *objEnd;
    int maxObj;
    Doc *doc;
    int cap;
} Parser;

static int isDelim(char c) {
    return c == 0 || isspace((unsigned char) c) || strchr("/[]<>()%", c) != NULL;
}

static long skipWs(Parser *p, long i, long end) {
    while (i < end && isspace((unsigned char) p->buf[i])) i++;
    return i;
}

/* position just after key inside [s,e) of the dictionary text (before any stream), or -1 */
static long findKey(Parser *p, long s, long e, const char *key) {
    size_t kl = strlen(key);
    for (long i = s; i + (long) kl <= e; i++) {
        if (p->buf[i] == 's' && i + 6 <= e && strncmp(p->buf + i, "stream", 6) == 0
                && (i == 0 || isDelim(p->buf[i - 1]))) return -1;
        if (strncmp(p->buf + i, key, kl) == 0 && (i + (long) kl >= e || isDelim(p->buf[i + kl]))) return i + kl;
    }
    return -1;
}

/* reads "n g R" at i; returns object number or -1 */
static int readRef(Parser *p, long *pi, long end) {
    long i = skipWs(p, *pi, end);
    char *q;
    long n = strtol(p->buf + i, &q, 10);
    if (q == p->buf + i) return -1;
    long j = skipWs(p, q - p->buf, end);
    char *q2;
    strtol(p->buf + j, &q2, 10);
    if (q2 == p->buf + j) return -1;
    j = skipWs(p, q2 - p->buf, end);
    if (j >= end || p->buf[j] != 'R') return -1;
    *pi = j + 1;
    return (int) n;
}

static int objRange(Parser *p, int n, long *s, long *e) {
    if (n < 0 || n > p->maxObj || p->objStart[n] < 0) return 0;
    *s = p->objStart[n];
    *e = p->objEnd[n];
    return 1;
}

/* reads a 4-number array at i (directly or through a reference) */
static int readBox(Parser *p, long i, long end, double *box) {
    i = skipWs(p, i, end);
    if (i < end && p->buf[i] != '[') {
        long s, e;
        int n = readRef(p, &i, end);
        if (!objRange(p, n, &s, &e)) return 0;
        return readBox(p, s, e, box);
    }
    i++;
    for (int k = 0; k < 4; k++) {
        char *q;
        i = skipWs(p, i, end);
        box[k] = strtod(p->buf + i, &q);
        if (q == p->buf + i) return 0;
        i = q - p->buf;
    }
    return 1;
}

/* 1 = /Page, 2 = /Pages, 0 = other */
static int typeOf(Parser *p, long s, long e) {
    long i = findKey(p, s, e, "/Type");
    if (i < 0) return 0;
    i = skipWs(p, i, e);
    if (strncmp(p->buf + i, "/Pages", 6) == 0 && isDelim(p->buf[i + 6])) return 2;
    if (strncmp(p->buf + i, "/Page", 5) == 0 && isDelim(p->buf[i + 5])) return 1;
    return 0;
}

static void addPage(Parser *p, const double *box) {
    Doc *d = p->doc;
    if (d->count == p->cap) {
        p->cap = p->cap ? p->cap * 2 : 16;
        d->boxes = realloc(d->boxes, sizeof(double) * 4 * p->cap);
    }
    memcpy(d->boxes + 4 * d->count, box, sizeof(double) * 4);
    d->count++;
}

static void walk(Parser *p, int n, const double *inherited, int depth) {
    long s, e;
    if (depth > 32 || !objRange(p, n, &s, &e)) return;
    double box[4];
    memcpy(box, inherited, sizeof(box));
    long i = findKey(p, s, e, "/MediaBox");
    if (i >= 0) readBox(p, i, e, box);
    int t = typeOf(p, s, e);
    if (t == 1) {
        addPage(p, box);
    } else if (t == 2) {
        long k = findKey(p, s, e, "/Kids");
        if (k < 0) return;
        k = skipWs(p, k, e);
        if (k >= e || p->buf[k] != '[') return;
        k++;
        for (;;) {
            k = skipWs(p, k, e);
            if (k >= e || p->buf[k] == ']') break;
            int kid = readRef(p, &k, e);
            if (kid < 0) break;
            walk(p, kid, box, depth + 1);
        }
    }
}

static void indexObjects(Parser *p) {
    p->maxObj = -1;
    long cap = 0;
    for (long i = 0; i + 3 < p->len; i++) {
        if (strncmp(p->buf + i, "obj", 3) != 0 || !isDelim(p->buf[i + 3])) continue;
        /* back over "n g " */
        long j = i - 1;
        while (j >= 0 && isspace((unsigned char) p->buf[j])) j--;
        while (j >= 0 && isdigit((unsigned char) p->buf[j])) j--;
        while (j >= 0 && isspace((unsigned char) p->buf[j])) j--;
        long numEnd = j + 1;
        while (j >= 0 && isdigit((unsigned char) p->buf[j])) j--;
        if (numEnd == j + 1) continue;
        int n = atoi(p->buf + j + 1);
        if (n < 0 || n > 10000000) continue;
        if (n >= cap) {
            long nc = cap ? cap : 64;
            while (nc <= n) nc *= 2;
            p->objStart = realloc(p->objStart, sizeof(long) * nc);
            p->objEnd = realloc(p->objEnd, sizeof(long) * nc);
            for (long k = cap; k < nc; k++) p->objStart[k] = -1;
            cap = nc;
        }
        char *end = NULL;
        for (long k = i + 3; k + 6 <= p->len; k++) {
            if (strncmp(p->buf + k, "endobj", 6) == 0) { end = p->buf + k; break; }
        }
        p->objStart[n] = i + 3;
        p->objEnd[n] = end ? end - p->buf : p->len;
        if (n > p->maxObj) p->maxObj = n;
    }
}

static Doc *parse(char *buf, long len) {
    Parser p;
    memset(&p, 0, sizeof(p));
    p.buf = buf;
    p.len = len;
    p.doc = calloc(1, sizeof(Doc));
    p.doc->selected = -1;
    indexObjects(&p);
    double letter[4] = {0, 0, 612, 792};
    /* the last /Root names the catalog, whose /Pages is the root of the page tree */
    long root = -1;
    for (long i = 0; i + 5 <= len; i++) {
        if (strncmp(buf + i, "/Root", 5) == 0 && isDelim(buf[i + 5])) root = i + 5;
    }
    if (root >= 0) {
        int cat = readRef(&p, &root, len);
        long s, e;
        if (objRange(&p, cat, &s, &e)) {
            long k = findKey(&p, s, e, "/Pages");
            if (k >= 0) walk(&p, readRef(&p, &k, e), letter, 0);
        }
    }
    if (p.doc->count == 0) {
        for (int n = 0; n <= p.maxObj; n++) {
            long s, e;
            if (objRange(&p, n, &s, &e) && typeOf(&p, s, e) == 1) {
                double box[4];
                memcpy(box, letter, sizeof(box));
                long i = findKey(&p, s, e, "/MediaBox");
                if (i >= 0) readBox(&p, i, e, box);
                addPage(&p, box);
            }
        }
    }
    free(p.objStart);
    free(p.objEnd);
    return p.doc;
}

static jfieldID handleField(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, c, "handle", "J");
}

static Doc *getDoc(JNIEnv *env, jobject self) {
    return (Doc *) (intptr_t) (*env)->GetLongField(env, self, handleField(env, self));
}

static void freeDoc(Doc *d) {
    if (d) {
        free(d->boxes);
        free(d);
    }
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_setupPixelCache(JNIEnv *env, jclass cls, jint size) {
    return size > 0;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject self, jstring path, jint cacheKb) {
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(cpath, "rb");
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(len + 1);
    if (!buf || fread(buf, 1, len, f) != (size_t) len || len < 5 || strncmp(buf, "%PDF-", 5) != 0) {
        fclose(f);
        free(buf);
        return 0;
    }
    fclose(f);
    buf[len] = 0;
    Doc *d = parse(buf, len);
    free(buf);
    freeDoc(getDoc(env, self));
    (*env)->SetLongField(env, self, handleField(env, self), (jlong) (intptr_t) d);
    return d->count;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject self) {
    freeDoc(getDoc(env, self));
    (*env)->SetLongField(env, self, handleField(env, self), (jlong) 0);
}

static int boxSide(JNIEnv *env, jobject self, jint page, int height) {
    Doc *d = getDoc(env, self);
    if (!d || page < 0 || page >= d->count) return 0;
    double *b = d->boxes + 4 * page;
    double v = height ? b[3] - b[1] : b[2] - b[0];
    if (v < 0) v = -v;
    return (int) (v + 0.5);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject self, jint page) {
    return boxSide(env, self, page, 0);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject self, jint page) {
    return boxSide(env, self, page, 1);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject self, jint page) {
    Doc *d = getDoc(env, self);
    if (d) d->selected = page;
}

/* fills the part of the full-page rect (x0,y0)-(x1,y1) that falls into the region with colour */
static void fillRect(JNIEnv *env, jobject bitmap, jmethodID setPixels, int bw, int bh,
        int left, int top, int x0, int y0, int x1, int y1, jint colour) {
    x0 -= left; x1 -= left; y0 -= top; y1 -= top;
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > bw) x1 = bw;
    if (y1 > bh) y1 = bh;
    int w = x1 - x0, h = y1 - y0;
    if (w <= 0 || h <= 0) return;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (!arr) return;
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    for (int i = 0; i < w * h; i++) px[i] = colour;
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    (*env)->CallVoidMethod(env, bitmap, setPixels, arr, 0, w, x0, y0, w, h);
    (*env)->DeleteLocalRef(env, arr);
}

static jboolean render(JNIEnv *env, jobject self, jint page, jobject bitmap,
        jint fullW, jint fullH, jint left, jint top, jint width, jint height) {
    Doc *d = getDoc(env, self);
    if (!d || !bitmap || page < 0 || page >= d->count) return JNI_FALSE;
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jmethodID erase = (*env)->GetMethodID(env, bc, "eraseColor", "(I)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    jmethodID getW = (*env)->GetMethodID(env, bc, "getWidth", "()I");
    jmethodID getH = (*env)->GetMethodID(env, bc, "getHeight", "()I");
    if (!erase || !setPixels || !getW || !getH) return JNI_FALSE;
    int bw = (*env)->CallIntMethod(env, bitmap, getW);
    int bh = (*env)->CallIntMethod(env, bitmap, getH);
    if (width < bw) bw = width;
    if (height < bh) bh = height;
    (*env)->CallVoidMethod(env, bitmap, erase, (jint) 0xFFFFFFFF);
    int t = (fullW < fullH ? fullW : fullH) / 100;
    if (t < 1) t = 1;
    jint grey = (jint) 0xFF808080;
    fillRect(env, bitmap, setPixels, bw, bh, left, top, 0, 0, fullW, t, grey);
    fillRect(env, bitmap, setPixels, bw, bh, left, top, 0, fullH - t, fullW, fullH, grey);
    fillRect(env, bitmap, setPixels, bw, bh, left, top, 0, 0, t, fullH, grey);
    fillRect(env, bitmap, setPixels, bw, bh, left, top, fullW - t, 0, fullW, fullH, grey);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject self, jint page,
        jobject bitmap, jint fullW, jint fullH, jint left, jint top, jint width, jint height) {
    return render(env, self, page, bitmap, fullW, fullH, left, top, width, height);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject self,
        jobject bitmap, jint fullW, jint fullH, jint left, jint top, jint width, jint height) {
    Doc *d = getDoc(env, self);
    return render(env, self, d ? d->selected : -1, bitmap, fullW, fullH, left, top, width, height);
}
