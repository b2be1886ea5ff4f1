// Stand-in for the app-exchange ad SDK's ad entry (com.es.model.ExchangeItem).
package com.es.model;

public class ExchangeItem {
}
