/*
 * Stand-in for the native WebSocket API client library (libjniwsapi /
 * libjniwsapix64) and for the RDB server that it reaches over wss://.
 * Neither can be had here. This file holds the five natives that
 * src/main/java/galroria/jniwsapi.java declares and answers each request
 * in process, with no network. Any password is taken: no sign-in service
 * is rebuilt. Tags are read at the first Create from the file that the
 * environment variable RDB_TAGS names, else stubs/tags.txt, one a line:
 * "name type value", type int, float or string.
 */
#include <jni.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ST_SUCCESS 0
#define ST_UNKNOWN 1 /* a request that is not known */
#define ST_DISCONNECT 5
#define ERR_HANDLE -1
#define MAXSESSIONS 16
#define MAXTAGS 256

typedef struct { int open, seqno; char user[64], code[128], login[20]; } session;
typedef struct { char name[64], type[8], val[256]; } tag;

static session sessions[MAXSESSIONS];
static tag tags[MAXTAGS];
static int ntags = -1; /* -1: not loaded yet */
static time_t started;
static char loaded[20];

static void fmttime(time_t t, char *out) { strftime(out, 20, "%Y-%m-%d %H:%M:%S", localtime(&t)); }

static int isopen(jint h) { return h >= 0 && h < MAXSESSIONS && sessions[h].open; }

static void loadtags(void)
{
  const char *path = getenv("RDB_TAGS");
  FILE *f = fopen(path && *path ? path : "stubs/tags.txt", "r");
  char line[512], *v, *end;
  int n;
  ntags = 0;
  time(&started);
  fmttime(started, loaded);
  if (!f) return;
  while (ntags < MAXTAGS && fgets(line, sizeof line, f)) {
    tag *t = &tags[ntags];
    line[strcspn(line, "\r\n")] = 0;
    n = 0;
    if (sscanf(line, "%63s %7s %n", t->name, t->type, &n) < 2 || !n) continue;
    v = line + n;
    if (!strcmp(t->type, "string")) snprintf(t->val, sizeof t->val, "%s", v);
    else if (!strcmp(t->type, "int")) {
      long long i = strtoll(v, &end, 10);
      if (end == v || *end) continue;
      snprintf(t->val, sizeof t->val, "%lld", i);
    } else if (!strcmp(t->type, "float")) {
      double d = strtod(v, &end);
      if (end == v || *end) continue;
      snprintf(t->val, sizeof t->val, "%.15g", d);
    } else continue;
    ntags++;
  }
  fclose(f);
}

static const tag *findtag(const char *name)
{
  for (int i = 0; i < ntags; i++)
    if (!strcmp(tags[i].name, name)) return &tags[i];
  return NULL;
}

/* the reply, grown as it is written */
typedef struct { char *p; size_t len, cap; } buf;

static void put(buf *b, const char *fmt, ...)
{
  va_list ap;
  int n;
  va_start(ap, fmt);
  n = vsnprintf(NULL, 0, fmt, ap);
  va_end(ap);
  if (b->len + n + 1 > b->cap) {
    b->cap = (b->len + n + 1) * 2;
    b->p = realloc(b->p, b->cap);
  }
  va_start(ap, fmt);
  vsnprintf(b->p + b->len, n + 1, fmt, ap);
  va_end(ap);
  b->len += n;
}

/* a JSON string, quoted and escaped */
static void putstr(buf *b, const char *s)
{
  put(b, "\"");
  for (; *s; s++) put(b, (*s == '"' || *s == '\\') ? "\\%c" : "%c", *s);
  put(b, "\"");
}

/* where the value of "key": starts in the request, or NULL */
static const char *jval(const char *req, const char *key)
{
  size_t k = strlen(key);
  const char *p = req;
  while ((p = strchr(p, '"'))) {
    p++;
    if (!strncmp(p, key, k) && p[k] == '"') {
      const char *q = p + k + 1;
      while (isspace((unsigned char)*q)) q++;
      if (*q == ':') {
        for (q++; isspace((unsigned char)*q); q++);
        return q;
      }
    }
  }
  return NULL;
}

/* copies the JSON string at v into out; returns where it ends, or NULL */
static const char *jstr(const char *v, char *out, size_t n)
{
  size_t i = 0;
  if (*v != '"') return NULL;
  for (v++; *v && *v != '"'; v++) {
    if (*v == '\\' && v[1]) v++;
    if (i + 1 < n) out[i++] = *v;
  }
  out[i] = 0;
  return *v ? v + 1 : NULL;
}

JNIEXPORT jint JNICALL Java_galroria_jniwsapi_Create(JNIEnv *env, jclass cls, jstring url, jstring user, jstring key, jstring code)
{
  const char *u, *n, *c;
  jint h = ERR_HANDLE, i;
  if (!url || !user) return ERR_HANDLE;
  u = (*env)->GetStringUTFChars(env, url, NULL);
  n = (*env)->GetStringUTFChars(env, user, NULL);
  c = code ? (*env)->GetStringUTFChars(env, code, NULL) : "";
  if ((!strncmp(u, "ws://", 5) || !strncmp(u, "wss://", 6)) && *n) {
    if (ntags < 0) loadtags();
    for (i = 0; i < MAXSESSIONS && sessions[i].open; i++);
    if (i < MAXSESSIONS) {
      session *s = &sessions[i];
      memset(s, 0, sizeof *s);
      s->open = 1;
      snprintf(s->user, sizeof s->user, "%s", n);
      snprintf(s->code, sizeof s->code, "%s", c);
      fmttime(time(NULL), s->login);
      h = i;
    }
  }
  (*env)->ReleaseStringUTFChars(env, url, u);
  (*env)->ReleaseStringUTFChars(env, user, n);
  if (code) (*env)->ReleaseStringUTFChars(env, code, c);
  return h;
}

JNIEXPORT jint JNICALL Java_galroria_jniwsapi_Close(JNIEnv *env, jclass cls, jint h)
{
  if (!isopen(h)) return ERR_HANDLE;
  sessions[h].open = 0;
  return ST_SUCCESS;
}

JNIEXPORT jint JNICALL Java_galroria_jniwsapi_getStatus(JNIEnv *env, jclass cls, jint h)
{
  return isopen(h) ? ST_SUCCESS : ST_DISCONNECT;
}

JNIEXPORT jint JNICALL Java_galroria_jniwsapi_getNextSeqno(JNIEnv *env, jclass cls, jint h)
{
  return isopen(h) ? ++sessions[h].seqno : ERR_HANDLE;
}

JNIEXPORT jbyteArray JNICALL Java_galroria_jniwsapi_Call(JNIEnv *env, jclass cls, jint h, jbyteArray request)
{
  jsize n = request ? (*env)->GetArrayLength(env, request) : 0;
  char *req = calloc(n + 1, 1), name[64] = "";
  const char *v;
  buf b = {0};
  jbyteArray reply;
  if (n) (*env)->GetByteArrayRegion(env, request, 0, n, (jbyte *)req);
  if ((v = jval(req, "request"))) jstr(v, name, sizeof name);
  put(&b, "{\"response\":");
  putstr(&b, name);
  if ((v = jval(req, "seqno")) && (*v == '-' || isdigit((unsigned char)*v)))
    put(&b, ",\"seqno\":%lld", strtoll(v, NULL, 10));
  if (!isopen(h)) {
    put(&b, ",\"status\":%d", ST_DISCONNECT);
  } else if (!strcmp(name, "rdb_getruninfo")) {
    int open = 0;
    for (int i = 0; i < MAXSESSIONS; i++) open += sessions[i].open;
    put(&b, ",\"status\":%d,\"starttime\":\"%s\",\"runseconds\":%ld,\"sessions\":%d,\"tags\":%d",
        ST_SUCCESS, loaded, (long)(time(NULL) - started), open, ntags);
  } else if (!strcmp(name, "rdb_listsession")) {
    put(&b, ",\"status\":%d,\"sessions\":[", ST_SUCCESS);
    for (int i = 0; i < MAXSESSIONS; i++) {
      if (!sessions[i].open) continue;
      put(&b, "%s{\"handle\":%d,\"user\":", b.p[b.len - 1] == '[' ? "" : ",", i);
      putstr(&b, sessions[i].user);
      put(&b, ",\"code\":");
      putstr(&b, sessions[i].code);
      put(&b, ",\"logintime\":\"%s\"}", sessions[i].login);
    }
    put(&b, "]");
  } else if (!strcmp(name, "rdb_getsnap")) {
    char tname[256];
    put(&b, ",\"status\":%d,\"vals\":[", ST_SUCCESS);
    if ((v = jval(req, "tags")) && *v == '[') {
      for (v++; v; ) {
        while (isspace((unsigned char)*v) || *v == ',') v++;
        if (!(v = jstr(v, tname, sizeof tname))) break;
        const tag *t = findtag(tname);
        put(&b, "%s{\"N\":", b.p[b.len - 1] == '[' ? "" : ",");
        putstr(&b, tname);
        if (!t) {
          put(&b, ",\"E\":1}");
          continue;
        }
        put(&b, ",\"E\":0,\"T\":\"%s\",\"Q\":0,\"V\":", loaded);
        if (!strcmp(t->type, "string")) putstr(&b, t->val);
        else put(&b, "%s", t->val);
        put(&b, "}");
      }
    }
    put(&b, "]");
  } else {
    put(&b, ",\"status\":%d", ST_UNKNOWN);
  }
  put(&b, "}");
  reply = (*env)->NewByteArray(env, (jsize)b.len);
  (*env)->SetByteArrayRegion(env, reply, 0, (jsize)b.len, (jbyte *)b.p);
  free(b.p);
  free(req);
  return reply;
}
