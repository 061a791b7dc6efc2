package com.rennetix.lib;

import java.util.List;

/**
 * Represents a single node in a EMV TLV tree. Can be either a leaf (containing only a tag and a value) or a
 * consturcted element (Containing a tag and children)
 *
 */
public class TlvElement {

	/**
	 * Tag for this node.
	 */
	public String tag;

	/**
	 * This class neither sets nor reads this field. All fields are public and are filled in by
	 * whatever builds the tree.
	 */
	public String tagLabel;

	/**
	 * Value of this node - will not be set if this is a constructed node.
	 */
	public String value;

	/**
	 * True if this node is a constructed node. This means that it contains embedded nodes.
	 */
	public boolean constructed;

	/**
	 * List of child nodes inside this node. Not set if this node is not a constructed node.
	 */
	public List<TlvElement> children;
}
