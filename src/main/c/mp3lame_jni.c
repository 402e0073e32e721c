/* JNI glue for com.zenravik.player.Encoder over LAME: raw 16-bit little-endian PCM in, MP3 with
 * ID3 tags out. One encoder at a time; LAME takes its settings once per stream, so each
 * encodeFile sets up a fresh LAME handle from the values given to initEncoder. */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

static lame_t lame;
static int channels, rate, brate, mode, quality;
static volatile int cancelled;

#define TAG(set, s) if (s) { const char *c = (*env)->GetStringUTFChars(env, s, NULL); set(lame, c); (*env)->ReleaseStringUTFChars(env, s, c); }

static void closeLame(void)
{
	if (lame) lame_close(lame);
	lame = NULL;
}

JNIEXPORT void JNICALL Java_com_zenravik_player_Encoder_initEncoder(JNIEnv *env, jobject obj,
		jint numChannels, jint sampleRate, jint bitRate, jint m, jint q)
{
	channels = numChannels; rate = sampleRate; brate = bitRate; mode = m; quality = q;
}

JNIEXPORT jint JNICALL Java_com_zenravik_player_Encoder_encodeFile(JNIEnv *env, jobject obj,
		jstring source, jstring target, jstring title, jstring artist, jstring album,
		jstring year, jstring comment, jstring genre)
{
	const char *s = (*env)->GetStringUTFChars(env, source, NULL), *t = (*env)->GetStringUTFChars(env, target, NULL);
	FILE *in = fopen(s, "rb"), *out = in ? fopen(t, "w+b") : NULL;
	(*env)->ReleaseStringUTFChars(env, source, s);
	(*env)->ReleaseStringUTFChars(env, target, t);
	if (!out) {
		if (in) fclose(in);
		return -1;
	}
	closeLame();
	lame = lame_init();
	lame_set_num_channels(lame, channels);
	lame_set_in_samplerate(lame, rate);
	lame_set_out_samplerate(lame, rate);
	lame_set_brate(lame, brate);
	lame_set_mode(lame, (MPEG_mode) mode);
	lame_set_quality(lame, quality);
	id3tag_init(lame);
	TAG(id3tag_set_title, title) TAG(id3tag_set_artist, artist) TAG(id3tag_set_album, album)
	TAG(id3tag_set_year, year) TAG(id3tag_set_comment, comment) TAG(id3tag_set_genre, genre)
	lame_init_params(lame);

	jfieldID didCancel = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "didCancel", "I");
	short pcm[8192];
	unsigned char mp3[20480];
	size_t n;
	int stopped = 0;
	cancelled = 0;
	while ((n = fread(pcm, 2, 8192, in)) > 0
			&& !(stopped = cancelled || (*env)->GetIntField(env, obj, didCancel) == 1)) {
		int len = channels == 1 ? lame_encode_buffer(lame, pcm, pcm, n, mp3, sizeof mp3)
				: lame_encode_buffer_interleaved(lame, pcm, n / 2, mp3, sizeof mp3);
		fwrite(mp3, 1, len, out);
	}
	if (!stopped) {
		fwrite(mp3, 1, lame_encode_flush(lame, mp3, sizeof mp3), out);
		lame_mp3_tags_fid(lame, out);
	}
	fclose(in);
	fclose(out);
	return stopped;
}

JNIEXPORT void JNICALL Java_com_zenravik_player_Encoder_cancel(JNIEnv *env, jobject obj)
{
	cancelled = 1;
}

JNIEXPORT void JNICALL Java_com_zenravik_player_Encoder_destroyEncoder(JNIEnv *env, jobject obj)
{
	closeLame();
}
