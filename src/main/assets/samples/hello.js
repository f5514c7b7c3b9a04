// Prints a greeting from the Modules folder to the console.
var greeting = require('Modules/greeting');
print(greeting.greet('world'));
