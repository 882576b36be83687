package app.accounting;

class Placeholder {}
