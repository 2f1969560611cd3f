/*
 * Mutable public pairing of a product with a document; toString keeps Object's default output.
 */
package com.obnomex.p4p.cache2;

public final class ProductDocumentPair {

	public Product product;

	public Issue document;

	public ProductDocumentPair(Product product, Issue document) {
		this.product = product;
		this.document = document;
	}

	@Override
	public final String toString() {
		return super.toString();
	}

}
