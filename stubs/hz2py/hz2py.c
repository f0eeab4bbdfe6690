/*
 * Replacement for the native library "Hz2py" that com.tool.hz2py.Hz2py loads. It hands each character on to the
 * served pinyin package pinyin4j (net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(char)), drops
 * the tone digits, writes "u:" as "v" and leaves out repeated readings. It returns the form convertHz2Py parses:
 * the readings of each character separated by '#', a character's readings by ',' (e.g. "xiang,hang#gang"); a
 * character with no reading (not Chinese) stands as itself. Built by the pom's antrun execution "native".
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	jchar *buf;
	jsize len;
	jsize cap;
} Out;

static int put(Out *out, jchar c) {
	if (out->len == out->cap) {
		jsize cap = out->cap * 2 + 64;
		jchar *buf = realloc(out->buf, cap * sizeof(jchar));
		if (buf == NULL) {
			return 0;
		}
		out->buf = buf;
		out->cap = cap;
	}
	out->buf[out->len++] = c;
	return 1;
}

/* Writes one reading ("lu:3" -> "lv") at the end of out, and returns its length. */
static jsize put_reading(Out *out, const char *reading) {
	jsize start = out->len;
	for (const char *p = reading; *p; p++) {
		if (*p >= '0' && *p <= '9') {
			continue;
		}
		if (*p == 'u' && p[1] == ':') {
			put(out, 'v');
			p++;
			continue;
		}
		put(out, (jchar) (unsigned char) *p);
	}
	return out->len - start;
}

/* Whether the reading just written (at from, n long) is the same as one written before it for this character. */
static int repeated(const Out *out, jsize first, jsize from, jsize n) {
	jsize i = first;
	while (i < from) {
		jsize j = i;
		while (j < from && out->buf[j] != ',') {
			j++;
		}
		if (j - i == n && memcmp(out->buf + i, out->buf + from, n * sizeof(jchar)) == 0) {
			return 1;
		}
		i = j + 1;
	}
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_tool_hz2py_Hz2py_hz2py(JNIEnv *env, jobject self, jstring str) {
	/* FindClass from a native method looks in the class loader of Hz2py, which also sees pinyin4j */
	jclass helper = (*env)->FindClass(env, "net/sourceforge/pinyin4j/PinyinHelper");
	if (helper == NULL) {
		return NULL;
	}
	jmethodID toPinyin = (*env)->GetStaticMethodID(env, helper, "toHanyuPinyinStringArray", "(C)[Ljava/lang/String;");
	if (toPinyin == NULL) {
		return NULL;
	}
	jsize length = (*env)->GetStringLength(env, str);
	jchar *chars = malloc((length + 1) * sizeof(jchar));
	Out out = {NULL, 0, 0};
	if (chars == NULL) {
		return NULL;
	}
	(*env)->GetStringRegion(env, str, 0, length, chars);

	for (jsize i = 0; i < length; i++) {
		if (i > 0) {
			put(&out, '#');
		}
		jsize first = out.len;
		jobjectArray readings = (*env)->CallStaticObjectMethod(env, helper, toPinyin, chars[i]);
		if ((*env)->ExceptionCheck(env)) {
			free(chars);
			free(out.buf);
			return NULL;
		}
		jsize count = readings == NULL ? 0 : (*env)->GetArrayLength(env, readings);
		for (jsize k = 0; k < count; k++) {
			jstring reading = (*env)->GetObjectArrayElement(env, readings, k);
			const char *utf = (*env)->GetStringUTFChars(env, reading, NULL);
			jsize mark = out.len;
			if (mark > first) {
				put(&out, ',');
			}
			jsize from = out.len;
			jsize n = put_reading(&out, utf);
			if (n == 0 || repeated(&out, first, from, n)) {
				out.len = mark;
			}
			(*env)->ReleaseStringUTFChars(env, reading, utf);
			(*env)->DeleteLocalRef(env, reading);
		}
		if (readings != NULL) {
			(*env)->DeleteLocalRef(env, readings);
		}
		if (out.len == first) {
			/* no reading: the character itself, with the second half of a surrogate pair kept beside it */
			put(&out, chars[i]);
			if (chars[i] >= 0xD800 && chars[i] <= 0xDBFF && i + 1 < length && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
				put(&out, chars[++i]);
			}
		}
	}
	free(chars);
	static const jchar empty[1] = {0};
	jstring result = (*env)->NewString(env, out.buf == NULL ? empty : out.buf, out.len);
	free(out.buf);
	return result;
}
