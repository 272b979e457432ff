// Page side of the app's bridge, for the stand-in server's pages. A call goes to the app through
// RBCAndroidBridgeInterface.execute(module, function, callId, json); the app answers through
// RBCBridge.nativeCallComplete(callId, status, result) and raises events through
// RBCBridge.notifyEventListeners(name, data), which this script hands on as a DOM event.
window.$ = function (selector) {
    var element = document.querySelector(selector);
    return {
        val: function (value) {
            if (value === undefined) {
                return element ? element.value : undefined;
            }
            if (element) {
                element.value = value;
            }
        }
    };
};

window.RBCBridge = {
    nextCallId: 0,
    callbacks: {},
    initializationComplete: function (platform) {
        document.dispatchEvent(new CustomEvent('bridgeready', {detail: platform}));
    },
    call: function (module, fn, options, callback) {
        var callId = 'page' + (++this.nextCallId);
        this.callbacks[callId] = callback;
        RBCAndroidBridgeInterface.execute(module, fn, callId, JSON.stringify({options: options || {}}));
    },
    nativeCallComplete: function (callId, status, result) {
        var callback = this.callbacks[callId];
        delete this.callbacks[callId];
        if (callback) {
            callback(status, result);
        }
    },
    notifyEventListeners: function (name, data) {
        document.dispatchEvent(new CustomEvent(name, {detail: data}));
    }
};
