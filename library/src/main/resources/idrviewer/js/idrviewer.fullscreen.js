/* Full screen on and off with the button #btnFullscreen. */
IDRViewer.on("ready", function () {
    var button = document.getElementById("btnFullscreen");
    if (button) {
        button.onclick = function () {
            if (document.fullscreenElement) {
                document.exitFullscreen();
            } else {
                document.documentElement.requestFullscreen();
            }
        };
    }
});
