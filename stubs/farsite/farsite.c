/*
 * Stand-in for the FarSite X.25 JNI library "farsite", which drives a FarSite X.25 adapter card.
 *
 * With no card and no X.25 network here, it emulates both on this machine. Each X.25 socket is a
 * Unix-domain SOCK_SEQPACKET socket. An NUA that listens is reachable under the abstract name
 * "x25-nua-NUA"; a PVC "+nnn" on adapter:port is a loop that joins the two sockets connecting to
 * "x25-pvc-adapter:port+nnn". Every packet on a line starts with its type: a call request (calling
 * NUA, Call User Data, facilities), a call accepted, data (the Q/M header byte, then the payload)
 * or a clear (cause, diagnostic, Clear User Data). The call state of each descriptor is kept here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define NUA_LEN 16
#define CUD_LEN 128
#define FAC_LEN 200
#define MAX_SD  65536
#define SOCKET() socket(AF_UNIX, SOCK_SEQPACKET | SOCK_CLOEXEC, 0)

enum { PKT_CALL = 'R', PKT_ACCEPT = 'A', PKT_DATA = 'D', PKT_CLEAR = 'C' };

typedef struct
{
  int   sd;
  char  local[NUA_LEN + 1];
  char  remote[NUA_LEN + 1];
  jbyte cud[CUD_LEN];
  int   cudLen;
  jbyte clrUD[CUD_LEN];
  int   clrUDLen;
  jbyte clr[2];
  jbyte fac[FAC_LEN];
  int   facLen;
  jint  adapt[2];
  jint  rcvBuf;
} Call;

static jfieldID sdField;
static Call *calls[MAX_SD];

static void fail(JNIEnv *env, const char *fmt, ...)
{
  char msg[256];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

// The call state of the socket's descriptor, or NULL with an IOException once it is closed.
static Call *callOf(JNIEnv *env, jobject self)
{
  jint sd = (*env)->GetIntField(env, self, sdField);
  if (sd >= 0 && sd < MAX_SD && calls[sd])
    return calls[sd];
  fail(env, "X.25 socket is closed");
  return NULL;
}

static Call *newCall(JNIEnv *env, int sd, jint rcvBuf)
{
  if (sd < 0 || sd >= MAX_SD || !(calls[sd] = calloc(1, sizeof(Call))))
  {
    fail(env, "can't create X.25 socket: %s", strerror(errno));
    if (sd >= 0)
      close(sd);
    return NULL;
  }
  calls[sd]->sd = sd;
  calls[sd]->rcvBuf = rcvBuf;
  return calls[sd];
}

static void dropCall(Call *c)
{
  calls[c->sd] = NULL;
  close(c->sd);
  free(c);
}

static socklen_t nameOf(struct sockaddr_un *sa, const char *kind, const char *name)
{
  memset(sa, 0, sizeof *sa);
  sa->sun_family = AF_UNIX;
  int n = snprintf(sa->sun_path + 1, sizeof sa->sun_path - 1, "x25-%s-%s", kind, name);
  return offsetof(struct sockaddr_un, sun_path) + 1 + n;
}

static unsigned char *put(unsigned char *p, const void *src, int len)
{
  *p = len;
  memcpy(p + 1, src, len);
  return p + 1 + len;
}

static const unsigned char *take(const unsigned char *p, void *dst, int *len, int max)
{
  *len = *p < max ? *p : max;
  memcpy(dst, p + 1, *len);
  return p + 1 + *p;
}

static jbyteArray getBytes(JNIEnv *env, const jbyte *src, int len)
{
  jbyteArray a = (*env)->NewByteArray(env, len);
  if (a)
    (*env)->SetByteArrayRegion(env, a, 0, len, src);
  return a;
}

static int setBytes(JNIEnv *env, jbyteArray a, jbyte *dst, int max)
{
  int len = (*env)->GetArrayLength(env, a);
  len = len < max ? len : max;
  (*env)->GetByteArrayRegion(env, a, 0, len, dst);
  return len;
}

#define FSK(ret, name, ...) \
  JNIEXPORT ret JNICALL Java_com_brilazo_comms_driver_farsite_X25SocketImpl_##name(JNIEnv *env, \
    jobject self, ##__VA_ARGS__)

JNIEXPORT void JNICALL Java_com_brilazo_comms_driver_farsite_X25SocketImpl_initImpl(JNIEnv *env,
  jclass cls)
{
  sdField = (*env)->GetFieldID(env, cls, "sd", "I");
}

FSK(void, fskCreate)
{
  Call *c = newCall(env, SOCKET(), 128);
  if (c)
    (*env)->SetIntField(env, self, sdField, c->sd);
}

FSK(void, fskBind, jstring addr)
{
  Call *c = callOf(env, self);
  const char *nua = c ? (*env)->GetStringUTFChars(env, addr, NULL) : NULL;
  if (nua)
  {
    snprintf(c->local, sizeof c->local, "%s", nua);
    (*env)->ReleaseStringUTFChars(env, addr, nua);
  }
}

FSK(void, fskListen, jint backlog)
{
  Call *c = callOf(env, self);
  struct sockaddr_un sa;
  if (c && (bind(c->sd, (struct sockaddr *)&sa, nameOf(&sa, "nua", c->local)) < 0
            || listen(c->sd, backlog) < 0))
    fail(env, "can't listen on NUA %s: %s", c->local, strerror(errno));
}

// Takes the next call whose caller is still there, and answers it.
FSK(jint, fskAccept)
{
  Call *c = callOf(env, self), *n;
  unsigned char pkt[4 + NUA_LEN + CUD_LEN + FAC_LEN], ok = PKT_ACCEPT;
  int len;
  while (c)
  {
    int sd = accept4(c->sd, NULL, NULL, SOCK_CLOEXEC);
    if (sd < 0)
    {
      fail(env, "accept on NUA %s failed: %s", c->local, strerror(errno));
      break;
    }
    if (!(n = newCall(env, sd, c->rcvBuf)))
      break;
    strcpy(n->local, c->local);
    if (recv(sd, pkt, sizeof pkt, 0) >= 4 && pkt[0] == PKT_CALL)
    {
      take(take(take(pkt + 1, n->remote, &len, NUA_LEN), n->cud, &n->cudLen, CUD_LEN), n->fac,
           &n->facLen, FAC_LEN);
      if (send(sd, &ok, 1, MSG_NOSIGNAL) == 1)
        return sd;
    }
    dropCall(n);
  }
  return -1;
}

// Joins the two sockets that connect to one PVC: the first to come listens for the second.
static int joinPVC(int sd, struct sockaddr_un *sa, socklen_t len)
{
  while (connect(sd, (struct sockaddr *)sa, len) < 0)
  {
    int l = SOCKET();
    if (bind(l, (struct sockaddr *)sa, len) == 0 && listen(l, 1) == 0)
    {
      close(sd);
      sd = accept4(l, NULL, NULL, SOCK_CLOEXEC);
      close(l);
      return sd;
    }
    close(l);
    if (errno != EADDRINUSE)
    {
      close(sd);
      return -1;
    }
  }
  return sd;
}

FSK(void, fskConnect, jstring remoteAddr, jint timeout)
{
  Call *c = callOf(env, self);
  const char *nua = c ? (*env)->GetStringUTFChars(env, remoteAddr, NULL) : NULL;
  if (!nua)
    return;
  struct sockaddr_un sa;
  unsigned char pkt[4 + NUA_LEN + CUD_LEN + FAC_LEN], *p = pkt;
  char name[64];
  int sd = SOCKET();
  if (nua[0] == '+')
  {
    snprintf(name, sizeof name, "%d:%d%s", c->adapt[0], c->adapt[1], nua);
    if ((sd = joinPVC(sd, &sa, nameOf(&sa, "pvc", name))) < 0)
      fail(env, "can't join PVC %s: %s", name, strerror(errno));
  }
  else if (connect(sd, (struct sockaddr *)&sa, nameOf(&sa, "nua", nua)) < 0)
    fail(env, "no answer from NUA %s: %s", nua, strerror(errno));
  else
  {
    *p++ = PKT_CALL;
    p = put(put(put(p, c->local, strlen(c->local)), c->cud, c->cudLen), c->fac, c->facLen);
    struct pollfd pfd = { sd, POLLIN, 0 };
    if (send(sd, pkt, p - pkt, MSG_NOSIGNAL) < 0)
      fail(env, "call to NUA %s failed: %s", nua, strerror(errno));
    else if (poll(&pfd, 1, timeout > 0 ? timeout : -1) == 0)
      fail(env, "no answer from NUA %s within %d ms", nua, timeout);
    else if (recv(sd, pkt, 1, 0) != 1 || pkt[0] != PKT_ACCEPT)
      fail(env, "call to NUA %s was cleared", nua);
  }
  if (!(*env)->ExceptionCheck(env))
  {
    dup2(sd, c->sd);
    snprintf(c->remote, sizeof c->remote, "%s", nua);
  }
  if (sd >= 0)
    close(sd);
  (*env)->ReleaseStringUTFChars(env, remoteAddr, nua);
}

FSK(void, fskClose)
{
  Call *c = callOf(env, self);
  if (c)
  {
    dropCall(c);
    (*env)->SetIntField(env, self, sdField, -1);
  }
}

// Sends the clear; a peer that has already gone has nothing to clear.
FSK(void, fskShutdown)
{
  Call *c = callOf(env, self);
  unsigned char pkt[3 + CUD_LEN] = { PKT_CLEAR };
  if (c)
  {
    memcpy(pkt + 1, c->clr, 2);
    memcpy(pkt + 3, c->clrUD, c->clrUDLen);
    send(c->sd, pkt, 3 + c->clrUDLen, MSG_NOSIGNAL);
  }
}

FSK(jint, fskSend, jbyteArray data, jint len)
{
  Call *c = callOf(env, self);
  unsigned char *pkt = c ? malloc(len + 1) : NULL;
  if (!pkt)
    return -1;
  pkt[0] = PKT_DATA;
  (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)pkt + 1);
  if (send(c->sd, pkt, len + 1, MSG_NOSIGNAL) < 0)
    fail(env, "send to NUA %s failed: %s", c->remote, strerror(errno));
  free(pkt);
  return len;
}

// Returns the next message whole, or 0 once the call is cleared, keeping what the clear carried.
FSK(jint, fskRecv, jbyteArray data, jint len)
{
  Call *c = callOf(env, self);
  int max = len + 1 > 3 + CUD_LEN ? len + 1 : 3 + CUD_LEN;
  unsigned char *pkt = c ? malloc(max) : NULL;
  if (!pkt)
    return -1;
  int n = recv(c->sd, pkt, max, 0);
  if (n < 0)
    fail(env, "recv from NUA %s failed: %s", c->remote, strerror(errno));
  else if (n >= 3 && pkt[0] == PKT_CLEAR)
  {
    memcpy(c->clr, pkt + 1, 2);
    c->clrUDLen = n - 3;
    memcpy(c->clrUD, pkt + 3, n - 3);
    n = 0;
  }
  else if (n > 0)
  {
    n = n - 1 < len ? n - 1 : len;
    (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)pkt + 1);
  }
  free(pkt);
  return n;
}

FSK(jbyteArray, fskGetCUD, jboolean clearUD)
{
  Call *c = callOf(env, self);
  return !c ? NULL : clearUD ? getBytes(env, c->clrUD, c->clrUDLen) : getBytes(env, c->cud, c->cudLen);
}

FSK(void, fskSetCUD, jbyteArray data, jboolean clearUD)
{
  Call *c = callOf(env, self);
  if (c && clearUD)
    c->clrUDLen = setBytes(env, data, c->clrUD, CUD_LEN);
  else if (c)
    c->cudLen = setBytes(env, data, c->cud, CUD_LEN);
}

FSK(jbyteArray, fskGetClearCodes)
{
  Call *c = callOf(env, self);
  return c ? getBytes(env, c->clr, 2) : NULL;
}

FSK(void, fskSetClearCodes, jbyteArray data)
{
  Call *c = callOf(env, self);
  if (c)
    setBytes(env, data, c->clr, 2);
}

FSK(jbyteArray, fskGetRawFacilities)
{
  Call *c = callOf(env, self);
  return c ? getBytes(env, c->fac, c->facLen) : NULL;
}

FSK(void, fskSetRawFacilities, jbyteArray fac)
{
  Call *c = callOf(env, self);
  if (c)
    c->facLen = setBytes(env, fac, c->fac, FAC_LEN);
}

FSK(jstring, fskGetAddr, jboolean local)
{
  Call *c = callOf(env, self);
  return c ? (*env)->NewStringUTF(env, local ? c->local : c->remote) : NULL;
}

FSK(jintArray, fskGetAdapter)
{
  Call *c = callOf(env, self);
  jintArray a = c ? (*env)->NewIntArray(env, 2) : NULL;
  if (a)
    (*env)->SetIntArrayRegion(env, a, 0, 2, c->adapt);
  return a;
}

FSK(void, fskSetAdapter, jintArray adapt)
{
  Call *c = callOf(env, self);
  if (c)
    (*env)->GetIntArrayRegion(env, adapt, 0, 2, c->adapt);
}

FSK(jint, fskGetRcvBuf)
{
  Call *c = callOf(env, self);
  return c ? c->rcvBuf : 0;
}

FSK(void, fskSetRcvBuf, jint size)
{
  Call *c = callOf(env, self);
  if (c)
    c->rcvBuf = size;
}
