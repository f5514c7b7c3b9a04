var JsUrl = Packages.com.garrivan.scriptit.lang.JsUrl;

JsUrl.writeString("tmp://temporary.txt", "Temporary text");
print(JsUrl.readString("tmp://temporary.txt"));
