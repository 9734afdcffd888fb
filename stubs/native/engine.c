/*
 * Stand-in for the vendor's native book engine (libVanhonSearchEngineExJNI), which cannot be had:
 * only the natives of com.welsara.engine.jhtsearch.SearchEngine that the app reaches.
 *
 * It reads a plain book package of its own, one file per book: ASCII header lines, each followed
 * by the raw bytes it announces and a newline.
 *
 *   VSC1
 *   NAME <n>            then n bytes: the book's name (UTF-8)
 *   ICON <n>            optional; then n bytes: the cover image (PNG)
 *   NODE <parent> <t> <c>
 *                       repeated; then t bytes of title and c bytes of text (UTF-8)
 *
 * Node 0 is the book itself; the k-th NODE line is node k and names an earlier node as its
 * parent, so 0 makes a chapter and k a sub-entry of node k. Sons keep the file's order. A node's
 * record is its own number, and its text is what nativeGetFileContentByIndex gives for it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	int parent, sonCount, sonFirst, brotherNext;
	const char *title, *text;
	int titleLen, textLen;
} Node;

static char *gData;
static const char *gName, *gIcon;
static int gNameLen, gIconLen, gNodeCount;
static Node *gNodes;

static void freeBook(void)
{
	free(gData);
	free(gNodes);
	gData = NULL;
	gNodes = NULL;
	gName = gIcon = NULL;
	gNameLen = gIconLen = gNodeCount = 0;
}

/* Reads one header line at *pos into line; moves *pos past it. */
static int readLine(long size, long *pos, char *line, int max)
{
	const char *end = memchr(gData + *pos, '\n', size - *pos);
	long len;
	if (end == NULL)
		return 0;
	len = end - (gData + *pos);
	if (len >= max)
		return 0;
	memcpy(line, gData + *pos, len);
	line[len] = 0;
	*pos += len + 1;
	return 1;
}

/* Takes n bytes and the newline after them; NULL when the file is too short. */
static const char *takeBlock(long size, long *pos, long n)
{
	const char *block = gData + *pos;
	if (n < 0 || *pos + n + 1 > size || block[n] != '\n')
		return NULL;
	*pos += n + 1;
	return block;
}

static int parseBook(long size)
{
	char line[128];
	long pos = 0, n, t, c;
	int parent, i, capacity = 16;
	if (!readLine(size, &pos, line, sizeof line) || strcmp(line, "VSC1") != 0)
		return -1;
	gNodes = calloc(capacity, sizeof(Node));
	gNodeCount = 1;
	gNodes[0].parent = -1;
	while (pos < size && readLine(size, &pos, line, sizeof line)) {
		if (sscanf(line, "NAME %ld", &n) == 1) {
			if ((gName = takeBlock(size, &pos, n)) == NULL)
				return -1;
			gNameLen = (int) n;
		} else if (sscanf(line, "ICON %ld", &n) == 1) {
			if ((gIcon = takeBlock(size, &pos, n)) == NULL)
				return -1;
			gIconLen = (int) n;
		} else if (sscanf(line, "NODE %d %ld %ld", &parent, &t, &c) == 3) {
			const char *block = takeBlock(size, &pos, t < 0 || c < 0 ? -1 : t + c);
			Node *node;
			if (block == NULL || parent < 0 || parent >= gNodeCount)
				return -1;
			if (gNodeCount == capacity) {
				capacity *= 2;
				gNodes = realloc(gNodes, capacity * sizeof(Node));
			}
			node = &gNodes[gNodeCount++];
			memset(node, 0, sizeof(Node));
			node->parent = parent;
			node->title = block;
			node->titleLen = (int) t;
			node->text = block + t;
			node->textLen = (int) c;
		} else {
			return -1;
		}
	}
	if (gName == NULL)
		return -1;
	/* Links each node to its first son and to its next brother, in file order. */
	for (i = 0; i < gNodeCount; i++)
		gNodes[i].sonFirst = gNodes[i].brotherNext = -1;
	for (i = gNodeCount - 1; i > 0; i--) {
		Node *p = &gNodes[gNodes[i].parent];
		gNodes[i].brotherNext = p->sonFirst;
		p->sonFirst = i;
		p->sonCount++;
	}
	return 0;
}

/* UTF-8 to UTF-16, with surrogate pairs above U+FFFF; *n gets the count of chars. */
static jchar *decode(const char *s, int len, int *n)
{
	jchar *buf = malloc((len + 1) * sizeof(jchar));
	const unsigned char *p = (const unsigned char *) s, *end = p + len;
	*n = 0;
	while (p < end) {
		unsigned int cp = *p++;
		int extra = cp >= 0xF0 ? 3 : cp >= 0xE0 ? 2 : cp >= 0xC0 ? 1 : 0;
		if (extra)
			cp &= 0x3F >> extra;
		while (extra-- > 0 && p < end)
			cp = (cp << 6) | (*p++ & 0x3F);
		if (cp > 0xFFFF) {
			cp -= 0x10000;
			buf[(*n)++] = (jchar) (0xD800 + (cp >> 10));
			buf[(*n)++] = (jchar) (0xDC00 + (cp & 0x3FF));
		} else {
			buf[(*n)++] = (jchar) cp;
		}
	}
	return buf;
}

static jcharArray toChars(JNIEnv *env, const char *s, int len)
{
	int n;
	jchar *buf = decode(s, len, &n);
	jcharArray result = (*env)->NewCharArray(env, n);
	(*env)->SetCharArrayRegion(env, result, 0, n, buf);
	free(buf);
	return result;
}

static jstring toString(JNIEnv *env, const char *s, int len)
{
	int n;
	jchar *buf = decode(s, len, &n);
	jstring result = (*env)->NewString(env, buf, n);
	free(buf);
	return result;
}

JNIEXPORT jint JNICALL Java_com_welsara_engine_jhtsearch_SearchEngine_nativeInit(JNIEnv *env, jobject thiz, jstring path)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(file, "rb");
	long size;
	(*env)->ReleaseStringUTFChars(env, path, file);
	freeBook();
	if (f == NULL)
		return -1;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	fseek(f, 0, SEEK_SET);
	gData = malloc(size + 1);
	if (size < 0 || fread(gData, 1, size, f) != (size_t) size) {
		fclose(f);
		freeBook();
		return -1;
	}
	fclose(f);
	if (parseBook(size) != 0) {
		freeBook();
		return -2;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_welsara_engine_jhtsearch_SearchEngine_nativeFree(JNIEnv *env, jobject thiz)
{
	freeBook();
}

JNIEXPORT jcharArray JNICALL Java_com_welsara_engine_jhtsearch_SearchEngine_nativeGetPackName(JNIEnv *env, jobject thiz)
{
	return gName == NULL ? NULL : toChars(env, gName, gNameLen);
}

JNIEXPORT jbyteArray JNICALL Java_com_welsara_engine_jhtsearch_SearchEngine_nativeGetPackIcon(JNIEnv *env, jobject thiz)
{
	jbyteArray icon;
	if (gIcon == NULL)
		return NULL;
	icon = (*env)->NewByteArray(env, gIconLen);
	(*env)->SetByteArrayRegion(env, icon, 0, gIconLen, (const jbyte *) gIcon);
	return icon;
}

static void setInt(JNIEnv *env, jclass cls, jobject obj, const char *field, int value)
{
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, field, "I"), value);
}

JNIEXPORT jobject JNICALL Java_com_welsara_engine_jhtsearch_SearchEngine_nativeGetMenuNodeData(JNIEnv *env, jobject thiz, jint index)
{
	jclass cls;
	jobject data;
	Node *node;
	if (gData == NULL || index < 0 || index >= gNodeCount)
		return NULL;
	node = &gNodes[index];
	cls = (*env)->FindClass(env, "com/welsara/engine/jhtsearch/SearchEngine$MenuNodeData");
	data = (*env)->NewObject(env, cls,
			(*env)->GetMethodID(env, cls, "<init>", "(Lcom/welsara/engine/jhtsearch/SearchEngine;)V"), thiz);
	(*env)->SetObjectField(env, data, (*env)->GetFieldID(env, cls, "mFileNodeName", "Ljava/lang/String;"),
			index == 0 ? toString(env, gName, gNameLen) : toString(env, node->title, node->titleLen));
	setInt(env, cls, data, "mFileNodeRecord", index);
	setInt(env, cls, data, "mSonCount", node->sonCount);
	setInt(env, cls, data, "mSonFirstIndex", node->sonFirst);
	setInt(env, cls, data, "mBrotherNextIndex", node->brotherNext);
	setInt(env, cls, data, "mParentIndex", node->parent);
	return data;
}

JNIEXPORT jcharArray JNICALL Java_com_welsara_engine_jhtsearch_SearchEngine_nativeGetFileContentByIndex(JNIEnv *env, jobject thiz, jint index)
{
	if (gData == NULL || index < 0 || index >= gNodeCount)
		return NULL;
	return toChars(env, gNodes[index].text, gNodes[index].textLen);
}
