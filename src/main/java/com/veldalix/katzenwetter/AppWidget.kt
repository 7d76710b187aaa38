package com.veldalix.katzenwetter

/**
 * The weather widget. All three providers render the same page, weatherPage, which asks
 * Open-Meteo (no key needed) for the current weather at the stored coordinates.
 */
open class AppWidget : BaseWidget() {
    override fun widgetHTML(lat: Number, lon: Number): String = weatherPage(lat, lon)
}

/** Every provider of the app, for those who address them all. */
val widgetProviders = listOf(AppWidget::class.java, AppWidget2::class.java, AppWidgetWallpaper::class.java)

/**
 * isDoneLoading() is true only once the forecast answer is in; it stays false while waiting and
 * after a failed request, so BaseWidget's polling retries and finally gives up. setContent()
 * writes the temperature and a one-word condition into the body, sized to the body's height,
 * and throws while there is no answer.
 */
fun weatherPage(lat: Number, lon: Number): String = """
<!DOCTYPE html>
<html><head><meta charset="utf-8"></head>
<body style="margin:0;font-family:sans-serif;color:#fff;background:rgba(0,0,0,0.4);text-align:center">
<script>
var weather = null;
fetch('https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current_weather=true')
    .then(function (response) { return response.json(); })
    .then(function (data) { weather = data.current_weather; })
    .catch(function () {});
function isDoneLoading() { return weather != null; }
function condition(code) {
    return code == 0 ? 'Clear' : code < 4 ? 'Cloudy' : code < 50 ? 'Fog' : code < 60 ? 'Drizzle'
        : code < 70 ? 'Rain' : code < 80 ? 'Snow' : code < 85 ? 'Showers' : code < 90 ? 'Snow' : 'Storm';
}
function setContent() {
    var size = (document.body.clientHeight || window.innerHeight) / 4;
    document.body.innerHTML = '<div style="font-size:' + 1.6 * size + 'px">' + Math.round(weather.temperature) + '°</div>'
        + '<div style="font-size:' + size + 'px">' + condition(weather.weathercode) + '</div>';
}
</script>
</body></html>
"""
