/* Puts the links of annotations.json over the pages: URI links open the address, GoTo links the page. */
IDRViewer.on("ready", function () {
    fetch("annotations.json").then(function (r) { return r.json(); }).then(function (json) {
        json.pages.forEach(function (entry) {
            var page = document.getElementById("page" + entry.page);
            entry.annotations.forEach(function (annotation) {
                var action = annotation.action;
                if (!page || !action || (action.type !== "URI" && action.type !== "GoTo")) {
                    return;
                }
                var link = document.createElement("a"), b = annotation.bounds;
                link.className = "annotation";
                link.style.left = b[0] + "px";
                link.style.top = b[1] + "px";
                link.style.width = b[2] + "px";
                link.style.height = b[3] + "px";
                if (action.type === "URI") {
                    link.href = action.uri;
                    link.target = "_blank";
                } else {
                    link.href = "#";
                    link.onclick = function () { IDRViewer.goToPage(action.page); return false; };
                }
                page.appendChild(link);
            });
        });
    }).catch(function () { /* no annotations file */ });
});
