/*
 * Common base of deformer data: it holds this node's part reference and its parent's plus an
 * optional weight key table, and declares the operations each deformer supplies to create a
 * per-model state, update it from parameters, compute its output and transform points. readV2
 * reads the two references, and subclasses call readWeights later in their own reading.
 */
package jp.live2d.base;

import jp.live2d.ModelContext;
import jp.live2d.context.BaseDataState;
import jp.live2d.id.PartRef;
import jp.live2d.util.WeightCalc;
import jp.live2d.io.DataReader;
import jp.live2d.io.V2Readable;
import jp.live2d.param.ParamList;

public abstract class IBaseData implements V2Readable
{
	/**
	 * Marker for an index not looked up yet, used by subclass states.
	 */
	public static final int NONE_INDEX			 = -2;


	/**
	 * Values returned by getType; AffineDeformer returns TYPE_ROTATION and compares a parent's
	 * type against both.
	 */
	public static final int TYPE_ROTATION				= 1;
	public static final int TYPE_WARP			= 2;

	protected PartRef partRef = null;
	protected PartRef parentRef = null;
	protected boolean active = true;
	float[] weights = null;


	public abstract BaseDataState createState(ModelContext modelContext) ;
	public abstract void updateState(ModelContext modelContext, BaseDataState state) throws Exception;
	public abstract void transformPoints(ModelContext modelContext,BaseDataState state,
											 float[] src_points,float[] dst_points,int point_count, int offset,int stride) ;
	public abstract void computeOutput(ModelContext modelContext, BaseDataState node);
	public abstract int getType() ;


	public void setPartRef(PartRef partRef)
	{
	    this.partRef = partRef;
	}

	public void setParentRef(PartRef parentRef)
	{
	    this.parentRef = parentRef;
	}

	public PartRef getParentRef()
	{
	    return parentRef;
	}

	public PartRef getPartRef()
	{
	    return partRef;
	}


	public boolean hasParent()
	{
	    // A null reference and the root reference both count as having no parent.
	    return parentRef != null && parentRef != PartRef.getRootRef();
	}


	// weightsがない場合は1、ある場合はパラメータから補間した値
	protected void applyWeights(ModelContext modelContext,ParamList pList,BaseDataState state,boolean[] param_update_flags) throws Exception
	{
		if(weights==null) state.setWeight(1);
		else
			state.setWeight(WeightCalc.interpolate(modelContext,pList,param_update_flags,weights) );
	}


	@Override
	public void readV2(DataReader reader) throws Exception
	{
	    partRef = (PartRef)reader.readObject();
	    parentRef = (PartRef)reader.readObject();
	}

	protected void readWeights(DataReader reader) throws Exception
	{
	    // Weights exist only from format version 10; older data leaves weights null, so
	    // applyWeights uses 1.
	    int version = reader.getFormatVersion();
	    if( version >= 10)
	    {
	    	weights = reader.readFloatArray();
	    }
	}

}
