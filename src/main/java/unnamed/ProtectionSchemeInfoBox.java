/*
 * Container box of type sinf; toString lists its children's descriptions, separated by semicolons,
 * inside a bracketed label.
 */
package unnamed;

public final class ProtectionSchemeInfoBox extends ContainerBox {
	public ProtectionSchemeInfoBox() {
		super(BoxType.fromName("sinf"));
	}
	public final String getDisplayName() {
		return "Protection Scheme Information Box";
	}

	public final String toString() {
		StringBuffer stringBuf = new StringBuffer();
		stringBuf.append("Protection Scheme Information Box[");
		Box[] children = getChildren();
		for(int i = 0; i < children.length; i++) {
			if(i > 0) {
				stringBuf.append(";");
			}
			stringBuf.append(children[i].toString());
		}
		stringBuf.append("]");
		return stringBuf.toString();
	}	

}
