function onCreate(bundle) {
	Activity.startActivityForResult(new Packages.android.content.Intent(Packages.android.provider.MediaStore.ACTION_VIDEO_CAPTURE), 1);
}

function onActivityResult(requestCode, resultCode, data) {
	if (data != null) {
		print("Video: " + data.getData());
	}
	Activity.finish();
}
