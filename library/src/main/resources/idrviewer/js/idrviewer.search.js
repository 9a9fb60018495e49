/* Searches the text of the pages (search.json) from the field #searchInput; results go to #searchResults. */
IDRViewer.on("ready", function () {
    var input = document.getElementById("searchInput"), results = document.getElementById("searchResults"), texts = null;
    if (!input || !results) {
        return;
    }
    fetch("search.json").then(function (r) { return r.json(); }).then(function (json) { texts = json; });
    input.oninput = function () {
        var term = input.value.toLowerCase();
        results.innerHTML = "";
        if (!texts || term.length < 2) {
            return;
        }
        texts.forEach(function (text, index) {
            var at = text.toLowerCase().indexOf(term);
            if (at >= 0) {
                var item = document.createElement("li");
                item.textContent = "Page " + (index + 1) + ": " + text.substring(Math.max(0, at - 30), at + term.length + 30);
                item.onclick = function () { IDRViewer.goToPage(index + 1); };
                results.appendChild(item);
            }
        });
    };
});
