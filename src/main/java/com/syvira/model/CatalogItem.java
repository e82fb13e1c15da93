package com.syvira.model;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * <h2>Catalog item</h2>
 * <p>A stored article or service with default description, unit, price and tax rate.
 */
public class CatalogItem {

    public String id = UUID.randomUUID().toString();
    public String name = "";
    public String articleNumber = "";
    public String category = "";
    public String itemType = "SERVICE";
    public String barcode = "";
    public BigDecimal stockQuantity = BigDecimal.ZERO;
    public String description = "";
    public String unit = "pcs";
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * A percentage, so 19 means 19 %. It is built from a string so the value is exact.
     */
    public BigDecimal taxRate = new BigDecimal("19");

    /**
     * A blank name is shown as "New item".
     */
    @Override public String toString() { return name.isBlank() ? "New item" : name; }
}
