globalThis.version = '3';
