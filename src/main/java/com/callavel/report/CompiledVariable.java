/*
 * Holds one resolved report variable as a leaf table context: a string value and a type fixed at
 * construction, no results and an empty projection. It is found by name through the parent
 * context's variable lookup.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.List;

public class CompiledVariable extends CompiledTableContext {

	private String value;
    private String type;

	public CompiledVariable(CompiledContext parent, Variable entity,
                            String value, String type) {
		super(RESULT_VARIABLE, parent, entity);
		this.value = value;
        this.type = type;
	}

	@Override
	public int resultSize() {
		return 0;
	}

	@Override
	public List<CompiledDimension> getCompiledProjection() {
		// A new empty list is returned on each call.
		return new ArrayList<CompiledDimension>();
	}

	@Override
	public int resultSize(String elementName) {
		return 0;
	}


	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

    public String getType() {
        return type;
    }
}
