var count = 31
var title = "movie"
var ready = true
const LIMIT = 100
static var instances = 1
private var secret = "hidden"
var shape = {}
shape.name = "box"
shape.size = {}
shape.size.width = 20
function grow() {
var step = 5
shape.size.width = 25
trace(shape.size.width)
}
grow()
trace(count)
loadMovie("movie.swf")
unloadMovie("movie.swf")
throw title
