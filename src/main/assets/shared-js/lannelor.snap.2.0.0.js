/*
 * The app's script for snap pages: a tap outside a link is reported to the app, which shows or
 * hides its toolbar.
 */
(function ($) {
    $(document).on('click', function (e) {
        if ($(e.target).closest('a').length === 0) {
            window.LauncherUI.onSingleTapDocument(JSON.stringify({ x: e.clientX, y: e.clientY }));
        }
    });
})(jQuery);
