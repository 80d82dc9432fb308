// Document-start keyboard policy, injected by HardwareKeyboard into trusted pages and frames.
// While blocked, editable fields get inputmode="none", so focusing them raises no soft keyboard;
// a 'selrora-keyboard-policy' message from a trusted origin switches the policy.
var trusted = __SELRORA_TRUSTED_ORIGINS__;
var state = window.__selroraKeyboardPolicy;
if (!state) {
  state = window.__selroraKeyboardPolicy = { blocked: false };
  var editable = function (node) {
    return !!node && node.nodeType === 1 && (node.isContentEditable || node.tagName === 'TEXTAREA'
      || (node.tagName === 'INPUT'
        && !/^(button|checkbox|color|file|hidden|image|radio|range|reset|submit)$/i.test(node.type)));
  };
  var mark = function (node) {
    if (!editable(node)) return;
    if (state.blocked) {
      if (!node.hasAttribute('data-selrora-inputmode'))
        node.setAttribute('data-selrora-inputmode', node.getAttribute('inputmode') || '');
      node.setAttribute('inputmode', 'none');
    } else if (node.hasAttribute('data-selrora-inputmode')) {
      var previous = node.getAttribute('data-selrora-inputmode');
      node.removeAttribute('data-selrora-inputmode');
      if (previous) node.setAttribute('inputmode', previous); else node.removeAttribute('inputmode');
    }
  };
  state.set = function (value) {
    state.blocked = value === true;
    mark(document.activeElement);
    Array.prototype.forEach.call(document.querySelectorAll('[data-selrora-inputmode]'), mark);
  };
  document.addEventListener('focusin', function (event) { mark(event.target); }, true);
  window.addEventListener('message', function (event) {
    var data = event.data;
    if (trusted.indexOf(event.origin) < 0 || !data || data.type !== 'selrora-keyboard-policy') return;
    state.set(data.blocked === true);
  });
}
state.set(__SELRORA_BLOCK_SOFT_KEYBOARD__);
