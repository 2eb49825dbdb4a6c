/*
 * Converts an ItemType into a group and kind pair, and a group and kind pair into a numeric type
 * code through ItemTypeCodes.
 */
package unnamed;

public class ServiceCode {
	private int group = 0;
	private int kind = 0;
	public ServiceCode(ItemType serviceCode) {
		// Any ItemType without a case here leaves both group and kind at 0, the same result as
		// ARTICLE.
		switch(serviceCode) {
		case ARTICLE:
			group = 0;
			kind = 0;
			break;
		case PACKAGE:
			group = 1;
			kind = 0;
			break;
		case SERVICE:
			group = 2;
			kind = 0;
			break;
		case FUEL:
			group = 0;
			kind = 2;
			break;
		case VIGNETTE:
			group = 0;
			kind = 4;
			break;			
		case GASTROSET:
			group = 0;
			kind = 5;
			break;
		case PREPAID:
			group = 3;
			kind = 0;
			break;		
		};
	}
	/**
	 * Wyznacza kod typu na podstawie Grupy i Rodzaju
	 */
	public static int codeFor(int group, int kind) {
		// A nonzero group is returned as the code itself, so group 2 gives 2 whatever the kind.
		// Only group 0 looks at kind: 2 gives FUEL, 4 gives VIGNETTE and 5 gives GASTROSET, while
		// 0, 1, 3 or any other kind gives ARTICLE.
		int retCode = group;
		
		if (group == 0) {
			switch(kind) {
			case 0:
				retCode = ItemTypeCodes.codeOf(ItemType.ARTICLE);
				break;
			case 1:
				retCode = ItemTypeCodes.codeOf(ItemType.ARTICLE);
				break;
			case 2:
				retCode = ItemTypeCodes.codeOf(ItemType.FUEL);
				break;
			case 3:
				retCode = ItemTypeCodes.codeOf(ItemType.ARTICLE);
				break;
			case 4:
				retCode = ItemTypeCodes.codeOf(ItemType.VIGNETTE);
				break;
			case 5:
				retCode = ItemTypeCodes.codeOf(ItemType.GASTROSET);
				break;
			default:
				retCode = ItemTypeCodes.codeOf(ItemType.ARTICLE);
			};
		}
		return retCode;
	}
	/**
	 * Wyznacza Grupe i Rodzaj na podstawie kodu typu
	 */
	public ServiceCode(int code) {
		// The code is first turned into an ItemType by ItemTypeCodes.typeOf, and the type switch
		// then sets group and kind.
		this(ItemTypeCodes.typeOf(code));
	}
	
	public int getGroup() {
		return group;
	}
	public int getKind() {
		return kind;
	}
	
}
