/* Opens the page given as ?page=n. */
IDRViewer.on("ready", function () {
    var match = /[?&]page=(\d+)/.exec(window.location.search);
    if (match) {
        setTimeout(function () { IDRViewer.goToPage(parseInt(match[1], 10)); }, 0);
    }
});
