package app.weldenia.data.license
