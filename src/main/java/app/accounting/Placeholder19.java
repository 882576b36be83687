package app.accounting;
