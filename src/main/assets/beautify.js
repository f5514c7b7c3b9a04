// Edit > Format: JsBeautify puts UglyCode, IndentSize and Activity in scope and reads SweetCode.
// js-beautify.js is js-beautify from the npm registry, which the build packs into the assets.
var window = this;
eval(String(Packages.com.garrivan.scriptit.lang.JsUrl.readAssetString(Activity, "js-beautify.js")));
var SweetCode = js_beautify(String(UglyCode), {indent_size: IndentSize});
