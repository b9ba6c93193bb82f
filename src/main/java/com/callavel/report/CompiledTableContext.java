/*
 * Provides the lookups shared by table-level contexts, each of which climbs the parent chain
 * through CompiledTableContext parents. A lookup stops with null at the top of the chain or at a
 * parent of another kind. CompiledTable ends the result-table walk by returning itself, and
 * addChild registers each new child with that table so that name lookups reach it.
 */
package com.callavel.report;

import java.util.List;

/**
 * 表一级的Context
 */
public abstract class CompiledTableContext extends CompiledContext {

	/**
	 * Context type codes passed to the superclass; the lookups compare against them to tell
	 * variables and dynamics apart.
	 */
	public static final short RESULT_TABLE = 0;
	public static final short RESULT_DYNAMIC = 1;
	public static final short RESULT_VARIABLE = 2;
	public static final short RESULT_DIMENSION = 3;
	public static final short RESULT_GATHER = 4;

	public CompiledTableContext(short contextType, CompiledContext parent,
			ReportElement entity) {
		super(contextType, parent, entity);
	}

	public abstract int resultSize();

	public abstract int resultSize(String elementName);

	public CompiledTable getResultTable() {
		if (this.parent == null)
			return null;

		if (this.parent instanceof CompiledTableContext)
			return ((CompiledTableContext) this.parent).getResultTable();
		else
			return null;
	}

	public CompiledGather getCompiledGather() {
		if (this.parent == null)
			return null;

		if (this.parent instanceof CompiledTableContext)
			return ((CompiledTableContext) this.parent).getCompiledGather();
		else
			return null;
	}

	public CompiledDynamic getDynamic(String elementName) {
		if (elementName.startsWith("$"))
			elementName = elementName.substring(1);

		// Search order is this context, then its direct children, then the ancestors; deeper
		// descendants are not searched.
		if (getContextType() == RESULT_DYNAMIC && this.name.equals(elementName))
			return (CompiledDynamic) this;
		// 子节点中检索
		for (CompiledContext child : children) {
			if (child.getContextType() == RESULT_DYNAMIC
					&& child.name.equals(elementName))
				return (CompiledDynamic) child;
		}

		if (this.parent == null)
			return null;

		if (this.parent instanceof CompiledTableContext)
			return ((CompiledTableContext) this.parent).getDynamic(elementName);
		else
			return null;
	}

	/**
	 * Returns the nearest ancestor that is a CompiledDynamic, excluding this context itself, or
	 * null when none exists.
	 */
	public CompiledDynamic getParentDynamic() {
		CompiledContext curr = this.getParent();
		while (curr != null && !(curr instanceof CompiledDynamic))
			curr = curr.getParent();
		return (CompiledDynamic) curr;
	}

	public CompiledVariable getVariable(String name) {
		if (name.startsWith("$"))
			name = name.substring(1);

		// Only children are checked, never this context itself, and the nearest scope wins, so a
		// variable shadows a same-named one higher up.
		for (CompiledContext child : this.children) {
			if (child.getContextType() == RESULT_VARIABLE
					&& child.name.equals(name))
				return (CompiledVariable) child;
		}

		if (this.parent == null)
			return null;

		if (this.parent instanceof CompiledTableContext)
			return ((CompiledTableContext) this.parent).getVariable(name);
		else
			return null;
	}

    public String getVariableValue(String name) {
        CompiledVariable cv = getVariable(name);
        if (cv != null) {
            return cv.getValue();
        }
        return null;
    }

    public String getVariableType(String name) {
        CompiledVariable cv = getVariable(name);
        if (cv != null) {
            return cv.getType();
        }
        return null;
    }

    /**
	 * @return the projection
	 */
	public abstract List<CompiledDimension> getCompiledProjection();

	// context及其祖先中是否有与当前节点同名的节点
	public boolean isNamedParent(CompiledContext context) {
		// The given context itself is compared first, then each of its ancestors.
		CompiledContext curr = context;
		while (curr != null) {
			if (curr.name.equals(this.name))
				return true;
			curr = curr.parent;
		}
		return false;
	}

	@Override
	public void addChild(CompiledContext child) {
		super.addChild(child);
		// The child must be a CompiledTableContext for the cast to succeed, and a result table
		// must be reachable for registration.
		this.getResultTable().addResult((CompiledTableContext) child);
	}

}
