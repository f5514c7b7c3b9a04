var TextToSpeech = Packages.android.speech.tts.TextToSpeech;
var tts = null;

function onCreate(bundle) {
	tts = new TextToSpeech(Activity, function (status) {
		tts.speak("Hello", TextToSpeech.QUEUE_FLUSH, null, "hello");
	});
}
