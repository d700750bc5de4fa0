package app.weldenia.data.dvr
