/* Puts the annotations of annotations.json over the pages: their appearance images, and links
   (URI links open the address, GoTo links the page). */
IDRViewer.on("ready", function () {
    function place(element, bounds) {
        element.className = "annotation";
        element.style.left = bounds[0] + "px";
        element.style.top = bounds[1] + "px";
        element.style.width = bounds[2] + "px";
        element.style.height = bounds[3] + "px";
        return element;
    }
    fetch("annotations.json").then(function (r) { return r.json(); }).then(function (json) {
        json.pages.forEach(function (entry) {
            var page = document.getElementById("page" + entry.page);
            entry.annotations.forEach(function (annotation) {
                var action = annotation.action;
                if (!page) {
                    return;
                }
                if (annotation.appearance) {
                    var image = place(document.createElement("img"), annotation.bounds);
                    image.src = annotation.appearance;
                    page.appendChild(image);
                }
                if (!action || (action.type !== "URI" && action.type !== "GoTo")) {
                    return;
                }
                var link = place(document.createElement("a"), annotation.bounds);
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
