var RecognizerIntent = Packages.android.speech.RecognizerIntent;

function onCreate(bundle) {
	var intent = new Packages.android.content.Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	Activity.startActivityForResult(intent, 1);
}

function onActivityResult(requestCode, resultCode, data) {
	if (data != null) {
		print("Heard: " + data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
	}
	Activity.finish();
}
