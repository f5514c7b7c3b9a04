// A CommonJS module: require('Modules/greeting') returns these exports.
exports.greet = function (name) {
    return 'Hello, ' + name + '!';
};
