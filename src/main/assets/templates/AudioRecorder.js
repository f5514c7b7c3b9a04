function onCreate(bundle) {
	Activity.startActivityForResult(new Packages.android.content.Intent(Packages.android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION), 1);
}

function onActivityResult(requestCode, resultCode, data) {
	if (data != null) {
		print("Audio: " + data.getData());
	}
	Activity.finish();
}
