/*
 * Stand-in for the Readium renderer (readium-shared-js, not served). A plain reader: it shows one
 * spine item at a time in the page's frame, scrolled rather than paginated, turns to the previous
 * or next spine item, and reports to the app through window.LauncherUI as the app expects
 * (onReaderInitialized, onSettingsApplied, onIsMediaOverlayAvailable, onPaginationChanged,
 * onContentLoaded, onSingleTapDocument). Positions are {"idref", "contentCFI"}, the CFI being the
 * element path (/4/2...) of the first element shown at the top.
 */
var ReadiumSDK = (function () {
    var pkg = null, items = [], index = -1, pendingCfi = null;

    function frame() {
        return document.getElementById('epub-content');
    }

    function indexOf(idref) {
        for (var i = 0; i < items.length; i++) {
            if (items[i].idref === idref || items[i].href === idref) {
                return i;
            }
        }
        return -1;
    }

    function show(i, cfi) {
        if (i < 0 || i >= items.length) {
            return;
        }
        index = i;
        pendingCfi = cfi || null;
        frame().src = pkg.rootUrl + items[i].href;
    }

    function cfiOf(element) {
        var steps = '';
        var root = element.ownerDocument.documentElement;
        for (var el = element; el && el !== root; el = el.parentElement) {
            var n = 1;
            for (var s = el.previousElementSibling; s; s = s.previousElementSibling) {
                n++;
            }
            steps = '/' + (2 * n) + steps;
        }
        return steps;
    }

    function elementAt(doc, cfi) {
        var el = doc.documentElement;
        var steps = cfi.split('/');
        for (var i = 1; i < steps.length && el; i++) {
            el = el.children[parseInt(steps[i], 10) / 2 - 1];
        }
        return el;
    }

    function topElement(doc) {
        var all = doc.body.getElementsByTagName('*');
        for (var i = 0; i < all.length; i++) {
            if (all[i].getBoundingClientRect().bottom > 0) {
                return all[i];
            }
        }
        return doc.body;
    }

    function paginationInfo() {
        return {
            isRightToLeft: false,
            isFixedLayout: pkg.rendition_layout === 'pre-paginated',
            spineItemCount: items.length,
            openPages: [{ spineItemPageIndex: 0, spineItemPageCount: 1, idref: items[index].idref, spineItemIndex: index }]
        };
    }

    function onContentLoaded() {
        var doc = frame().contentDocument;
        if (!doc || !doc.body || index < 0) {
            return;
        }
        if (pendingCfi) {
            var target = elementAt(doc, pendingCfi);
            if (target) {
                target.scrollIntoView();
            }
        }
        doc.addEventListener('click', function (e) {
            window.LauncherUI.onSingleTapDocument(JSON.stringify({ x: e.clientX, y: e.clientY }));
        });
        window.LauncherUI.onPaginationChanged(JSON.stringify(paginationInfo()));
        window.LauncherUI.onContentLoaded();
    }

    var reader = {
        openBook: function (data) {
            pkg = data['package'];
            items = pkg.spine.items;
            frame().onload = onContentLoaded;
            window.LauncherUI.onReaderInitialized();
            window.LauncherUI.onSettingsApplied();
            // The package carries no media overlays.
            window.LauncherUI.onIsMediaOverlayAvailable('false');
            var request = data.openPageRequest || {};
            show(Math.max(0, indexOf(request.idref)), request.elementCfi);
        },
        openPageLeft: function () {
            show(index - 1);
        },
        openPageRight: function () {
            show(index + 1);
        },
        openSpineItemPage: function (idref) {
            show(indexOf(idref));
        },
        openSpineItemElementCfi: function (idref, cfi) {
            show(indexOf(idref), cfi);
        },
        bookmarkCurrentPage: function () {
            var doc = frame().contentDocument;
            return JSON.stringify({ idref: items[index].idref, contentCFI: cfiOf(topElement(doc)) });
        },
        previousMediaOverlay: function () {
        },
        toggleMediaOverlay: function () {
        },
        nextMediaOverlay: function () {
        },
        getContentDocument: function () {
            return frame().contentDocument;
        },
        getCurrentIdref: function () {
            return index < 0 ? null : items[index].idref;
        },
        cfiOf: cfiOf
    };

    return { reader: reader };
})();
