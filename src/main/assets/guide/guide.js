// Shows the block in the phone's language (Japanese or English).
function showLanguage() {
	var lang = (window.JsToJava && JsToJava.getLocaleLanguage()) || navigator.language || "en";
	var ja = lang.indexOf("ja") == 0;
	document.getElementById("ja").style.display = ja ? "block" : "none";
	document.getElementById("en").style.display = ja ? "none" : "block";
}
