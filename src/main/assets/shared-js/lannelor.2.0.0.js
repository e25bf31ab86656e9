/*
 * The app's own page script: highlights, notes and search on the reader's text, reported to the
 * app through window.LauncherUI. In the EPUB reader it works on the document the renderer shows
 * (ReadiumSDK.reader); in a snap page, on the page itself.
 */
var Lannelor = (function ($) {
    var CLASS = 'lannelor-highlight';

    function contentDocument() {
        return window.ReadiumSDK ? ReadiumSDK.reader.getContentDocument() : document;
    }

    function currentIdref() {
        return window.ReadiumSDK ? ReadiumSDK.reader.getCurrentIdref() : '';
    }

    function uuid() {
        return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function (c) {
            var r = Math.random() * 16 | 0;
            return (c === 'x' ? r : (r & 0x3 | 0x8)).toString(16);
        });
    }

    function cfiOf(node) {
        var element = node.nodeType === 1 ? node : node.parentElement;
        return window.ReadiumSDK ? ReadiumSDK.reader.cfiOf(element) : '';
    }

    /// The selection as the highlight JSON the app reads, or null when nothing is selected.
    function selection(color) {
        var doc = contentDocument();
        var sel = doc.getSelection();
        if (!sel || sel.isCollapsed) {
            return null;
        }
        var range = sel.getRangeAt(0);
        var before = doc.createRange();
        before.setStart(doc.body, 0);
        before.setEnd(range.startContainer, range.startOffset);
        var all = doc.body.textContent;
        var text = range.toString();
        var start = before.toString().length;
        var end = start + text.length;
        var idref = currentIdref();
        return {
            id: uuid(),
            color: color,
            idref: idref,
            location: {
                id: uuid(),
                position: String(start),
                start: start,
                end: end,
                preText: all.substring(Math.max(0, start - 40), start),
                postText: all.substring(end, end + 40),
                text: text,
                cfi: JSON.stringify({ idref: idref, cfi: cfiOf(range.startContainer) })
            }
        };
    }

    /// Wraps the body text from start to end in highlight spans.
    function wrap(doc, item) {
        var walker = doc.createTreeWalker(doc.body, NodeFilter.SHOW_TEXT, null, false);
        var nodes = [], offset = 0, node;
        while ((node = walker.nextNode())) {
            nodes.push({ node: node, start: offset });
            offset += node.nodeValue.length;
        }
        var color = String(item.COLOR).charAt(0) === '#' ? item.COLOR : '#' + item.COLOR;
        var start = parseInt(item.START, 10), end = parseInt(item.END, 10);
        $.each(nodes, function (i, n) {
            var from = Math.max(start, n.start) - n.start;
            var to = Math.min(end, n.start + n.node.nodeValue.length) - n.start;
            if (from >= to) {
                return;
            }
            var range = doc.createRange();
            range.setStart(n.node, from);
            range.setEnd(n.node, to);
            var span = doc.createElement('span');
            span.className = CLASS;
            span.setAttribute('data-id', item.ID);
            span.style.backgroundColor = color;
            if (item.NOTE) {
                span.style.borderBottom = '2px dotted ' + color;
            }
            range.surroundContents(span);
        });
    }

    function unwrap(doc, id) {
        $(doc).find('span.' + CLASS).filter(function () {
            return id === undefined || this.getAttribute('data-id') === id;
        }).each(function () {
            $(this).replaceWith($(this).contents());
        });
        doc.body.normalize();
    }

    return {
        highlightSelected: function (color) {
            var data = selection(color);
            if (data) {
                contentDocument().getSelection().removeAllRanges();
                window.LauncherUI.onHighlightCreated(JSON.stringify(data));
            }
        },

        prepareSelectedText: function (color) {
            var data = selection(color);
            if (data) {
                window.LauncherUI.onTextSelectPrepared(JSON.stringify(data));
            }
        },

        searchSelectedText: function () {
            window.LauncherUI.onSearchTextSelected(contentDocument().getSelection().toString());
        },

        /// Paints the highlights of the open page, replacing those painted before.
        applyHighlights: function (items) {
            var doc = contentDocument();
            unwrap(doc);
            $.each(items, function (i, item) {
                if (!item.IDREF || item.IDREF === currentIdref()) {
                    wrap(doc, item);
                }
            });
            $(doc).find('span.' + CLASS).off('click').on('click', function (e) {
                e.stopPropagation();
                window.LauncherUI.onSingleTapAnnotation(JSON.stringify({ id: this.getAttribute('data-id') }));
            });
        },

        removeHighlight: function (id) {
            unwrap(contentDocument(), id);
        },

        /// The page reflows by itself: nothing to lay out again.
        onOrientationChanged: function (orientation) {
        }
    };
})(jQuery);
