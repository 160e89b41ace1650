/*
 * Holds the runtime state of one model: parameter values and ranges, base data and draw data with
 * their states, and per-draw-order linked lists used for rendering. initialize() rebuilds the
 * lists from the model's parts, registers base data parent before child, and appends parameter
 * definitions. update() flags parameters changed since the last update, recomputes each base data
 * state, then updates draw states and chains the visible draw data by draw order. draw() only
 * walks chains built by update(), so update() must run first; writes through setParamValue are
 * clamped to each parameter's range.
 */
package jp.live2d;

import java.util.ArrayList;
import java.util.HashMap;

import jp.live2d.base.IBaseData;
import jp.live2d.context.BaseDataState;
import jp.live2d.draw.DrawState;
import jp.live2d.draw.IDrawData;
import jp.live2d.render.RendererBase;
import jp.live2d.id.ParamKey;
import jp.live2d.id.PartRef;
import jp.live2d.util.Log2;
import jp.live2d.model.ModelImpl;
import jp.live2d.model.PartsData;
import jp.live2d.param.ParamDefFloat;
import jp.live2d.param.ParamDefSet;

public class ModelContext {
	/**
	 * When true, update() prints the stack trace of the first exception caught in each of its two
	 * loops.
	 */
	static boolean printErrors = true;

	boolean dirty = true;
	ALive2DModel model;
	/**
	 * params, paramValues, paramPrev, paramMin, paramMax and paramChanged are parallel arrays
	 * sharing one index; slots below paramCount are in use, and addParam grows all six together
	 * from 32.
	 */
	ParamKey params[];

	float paramValues[];
	float paramPrev[];
	float paramMin[];
	float paramMax[];
	float snapshot[];
	boolean paramChanged[];
	ArrayList baseDatas;
	ArrayList drawDatas;
	ArrayList partsList;
	ArrayList baseDataStates;
	ArrayList drawStates;
	/**
	 * Starts at -1 so the first initialize() yields version 0.
	 */
	int version = -1;
	ArrayList partsInits;
	int paramCount = 0;
	/**
	 * drawHead and drawTail are indexed by draw order minus IDrawData.getMinDrawOrder() and hold
	 * the first and last drawDatas index for that order, or -1; nextDraw links each draw data
	 * index to the next one of the same order.
	 */
	short drawHead[];
	short drawTail[];
	short nextDraw[];
	short drawOrder[];
	float screenColor[];
	HashMap userData;

	public ModelContext(ALive2DModel mod) {
		baseDatas = new ArrayList();
		drawDatas = new ArrayList();
		partsList = new ArrayList();
		baseDataStates = new ArrayList();
		drawStates = new ArrayList();
		partsInits = new ArrayList();
		params = new ParamKey[32];
		paramValues = new float[32];
		paramPrev = new float[32];
		paramMin = new float[32];
		paramMax = new float[32];
		snapshot = new float[32];
		paramChanged = new boolean[32];
		drawOrder = new short[65];
		screenColor = new float[10];
		model = mod;
	}

	/**
	 * Clears the structure lists only; parameter arrays and paramCount are left as they are.
	 */
	private void reset() {
		baseDatas.clear();
		drawDatas.clear();
		partsList.clear();
		if (userData != null)
			userData.clear();
		baseDataStates.clear();
		drawStates.clear();
		partsInits.clear();
	}

	/**
	 * Matches by reference identity, scanning from the end and skipping null entries; returns -1
	 * when no base data has this part ref.
	 */
	public int indexOfPartRef(PartRef ref) {
		for (int i = baseDatas.size() - 1; i >= 0; i--)
			if (baseDatas.get(i) != null && ((IBaseData) baseDatas.get(i)).getPartRef() == ref)
				return i;

		return -1;
	}

	/**
	 * An unknown key is registered with value 0 and range -1,000,000 to 1,000,000, so this never
	 * returns -1.
	 */
	public int indexOfParam(ParamKey key) {
		for (int i = params.length - 1; i >= 0; i--)
			if (params[i] == key)
				return i;

		return addParam(key, 0.0F, -1000000F, 1000000F);
	}

	/**
	 * Appends one parameter and returns its index; when full, all arrays double, e.g. the 33rd
	 * call grows them to 64 and returns 32. New entries start flagged as changed so the next
	 * update() treats them as changed until it clears the flags.
	 */
	public int addParam(ParamKey key, float value, float min, float max) {
		if (paramCount >= params.length) {
			int i = params.length;
			ParamKey aparamkey[] = new ParamKey[i * 2];
			System.arraycopy(params, 0, aparamkey, 0, i);
			params = aparamkey;
			paramValues = resizeArray(paramValues, i * 2);
			paramPrev = resizeArray(paramPrev, i * 2);
			paramMin = resizeArray(paramMin, i * 2);
			paramMax = resizeArray(paramMax, i * 2);
			boolean aflag[] = new boolean[i * 2];
			System.arraycopy(paramChanged, 0, aflag, 0, i);
			paramChanged = aflag;
		}
		params[paramCount] = key;
		paramValues[paramCount] = value;
		paramPrev[paramCount] = value;
		paramMin[paramCount] = min;
		paramMax[paramCount] = max;
		paramChanged[paramCount] = true;
		return paramCount++;
	}

	/**
	 * Rebuilds parts, base data, draw data and their states from the model; may be called again,
	 * each call bumping version.
	 */
	public void initialize() {
		version++;
		if (partsList.size() > 0)
			reset();
		ModelImpl modelimpl = model.getModelImpl();
		ArrayList arraylist = modelimpl.getPartsDataList();
		int i = arraylist.size();
		ArrayList arraylist1 = new ArrayList();
		ArrayList arraylist2 = new ArrayList();
		for (int j = 0; j < i; j++) {
			PartsData partsdata = (PartsData) arraylist.get(j);
			partsList.add(partsdata);
			// partsInits is indexed by part index; draw() casts each entry to PartsData.PartsState
			// to read the part's opacity.
			partsInits.add(partsdata.init(this));
			ArrayList arraylist3 = partsdata.getBaseData();
			int k = arraylist3.size();
			for (int k1 = 0; k1 < k; k1++)
				arraylist1.add((IBaseData) arraylist3.get(k1));

			// Collects each base data's state with the same index as the base data in the
			// temporary list, so the ordering pass below can pick them up together.
			for (int k2 = 0; k2 < k; k2++) {
				BaseDataState basedatastate = ((IBaseData) arraylist3.get(k2)).createState(this);
				basedatastate.setPartsIndex(j);
				arraylist2.add(basedatastate);
			}

			ArrayList arraylist4 = partsdata.getDrawData();
			int l2 = arraylist4.size();
			for (int l3 = 0; l3 < l2; l3++) {
				IDrawData idrawdata = (IDrawData) arraylist4.get(l3);
				DrawState drawstate = idrawdata.createDrawState(this);
				drawstate.partsIndex = j;
				// drawDatas and drawStates are filled in step, so one index addresses both the
				// draw data and its state.
				drawDatas.add(idrawdata);
				drawStates.add(drawstate);
			}

		}

		// Add base data only once its parent is already registered, repeating until nothing changes
		int l;
		int i1 = arraylist1.size();
		PartRef partref = PartRef.getRoot();
		do {
			l = 0;
			// An item is accepted when it has no parent, its parent is the root, or a base data
			// with that part ref is already in baseDatas. Example: if B (parent A) precedes A
			// (root parent), the first pass adds A, the second adds B, and the third adds nothing
			// and ends the loop.
			for (int j1 = 0; j1 < i1; j1++) {
				IBaseData ibasedata = (IBaseData) arraylist1.get(j1);
				if (ibasedata == null)
					continue;
				PartRef partref1 = ibasedata.getParentRef();
				if (partref1 == null || partref1 == partref || indexOfPartRef(partref1) >= 0) {
					baseDatas.add(ibasedata);
					BaseDataState basedatastate1 = (BaseDataState) arraylist2.get(j1);
					baseDataStates.add(basedatastate1);
					// Nulling the slot ensures each item is added once; items whose parent never
					// appears are never added.
					arraylist1.set(j1, null);
					l = 1;
				}
			}

		} while (l != 0);
		// Parameter definitions are appended after any existing parameters with their default
		// value and range; null entries are skipped.
		ParamDefSet paramdefset = modelimpl.getParamDefSet();
		if (paramdefset != null) {
			ArrayList arraylist5 = paramdefset.getParamDefFloatList();
			if (arraylist5 != null) {
				int j3 = arraylist5.size();
				for (int l1 = 0; l1 < j3; l1++) {
					ParamDefFloat paramdeffloat = (ParamDefFloat) arraylist5.get(l1);
					if (paramdeffloat != null)
						addParam(paramdeffloat.getParamID(), paramdeffloat.getDefaultValue(),
								paramdeffloat.getMinValue(), paramdeffloat.getMaxValue());
				}
			}
		}
		dirty = true;
	}

	/**
	 * NaN becomes 0 before clamping, then the value is clamped into the range, e.g. with range -30
	 * to 30 an input of 45 stores 30, and NaN with range 1 to 2 stores 1. The index is expected to
	 * come from indexOfParam or addParam.
	 */
	public void setParamValue(int index, float value) {
		if (Float.isNaN(value))
			value = 0.0F;
		if (value<paramMin[index]) {
			value = paramMin[index];
		}
		if (value > paramMax[index])
			value = paramMax[index];
		paramValues[index] = value;
	}

	public void draw(RendererBase renderbase) {
		// drawHead is only allocated by update(); without it a warning is logged and nothing is
		// drawn.
		if (drawHead == null) {
			Log2.print("model.draw() 前に model.update() が呼ばれていない可能性があります");
			return;
		}
		int i = drawHead.length;
		renderbase.setupDraw();
		// Buckets are visited in ascending draw order, so lower orders are drawn first and later
		// ones over them.
		for (int j = 0; j < i; j++) {
			int k = drawHead[j];
			if (k == -1)
				continue;
			do {
				IDrawData idrawdata = (IDrawData) drawDatas.get(k);
				DrawState drawstate = (DrawState) drawStates.get(k);
				if (drawstate.isAvailable()) {
					// The owning part's current opacity is copied into the draw state before
					// drawing.
					int l = drawstate.partsIndex;
					PartsData.PartsState partsstate = (PartsData.PartsState) partsInits.get(l);
					float f = partsstate.getOpacity();
					drawstate.partsOpacity = f;
					idrawdata.draw(renderbase, this, drawstate);
				}
				int i1 = nextDraw[k];
				// update() links items in increasing index order, so a link that does not move
				// forward, or -1, ends the chain.
				if (i1 <= k || i1 == -1)
					break;
				k = i1;
			} while (true);
		}

	}

	public boolean isParamChanged(int i) {
		return paramChanged[i];
	}

	/**
	 * The new length must be at least f.length or the copy throws.
	 */
	float[] resizeArray(float f[], int i) {
		float af[] = new float[i];
		System.arraycopy(f, 0, af, 0, f.length);
		return af;
	}

	public IBaseData getBaseData(int i) {
		return (IBaseData) baseDatas.get(i);
	}

	public boolean update() {
		boolean flag = false;
		int i = paramValues.length;
		// Compares every slot, including unused ones, which stay equal at 0.
		for (int j = 0; j < i; j++)
			if (paramValues[j] != paramPrev[j]) {
				paramChanged[j] = true;
				paramPrev[j] = paramValues[j];
			}

		int k = baseDatas.size();
		int l = drawDatas.size();
		int i1 = IDrawData.getMinDrawOrder();
		// Number of draw-order buckets; for example a min of 0 and a max of 1000 would give 1001.
		int j1 = IDrawData.getMaxDrawOrder() - i1 + 1;
		// Arrays are reused between updates and only reallocated when too small.
		if (drawHead == null || drawHead.length < j1) {
			drawHead = new short[j1];
			drawTail = new short[j1];
		}
		for (int k1 = 0; k1 < j1; k1++) {
			drawHead[k1] = -1;
			drawTail[k1] = -1;
		}

		if (nextDraw == null || nextDraw.length < l)
			nextDraw = new short[l];
		for (int l1 = 0; l1 < l; l1++)
			nextDraw[l1] = -1;

		Exception exception = null;
		// Processed in baseDatas order, which initialize() built parent before child.
		for (int i2 = 0; i2 < k; i2++) {
			IBaseData ibasedata = (IBaseData) baseDatas.get(i2);
			BaseDataState basedatastate = (BaseDataState) baseDataStates.get(i2);
			try {
				ibasedata.updateState(this, basedatastate);
				ibasedata.computeOutput(this, basedatastate);
			} catch (Exception exception1) {
				// Only the first exception is kept; later ones are dropped and the loop continues
				// with the next item.
				if (exception == null)
					exception = exception1;
			}
		}

		if (exception != null && printErrors)
			exception.printStackTrace();
		exception = null;
		// Chain draw data of equal draw order into linked lists (drawHead / nextDraw / drawTail)
		for (int j2 = 0; j2 < l; j2++) {
			IDrawData idrawdata = (IDrawData) drawDatas.get(j2);
			DrawState drawstate = (DrawState) drawStates.get(j2);
			try {
				idrawdata.updateDrawState(this, drawstate);
				// Hidden items skip the transform and are not linked, so draw() never reaches
				// them.
				if (!drawstate.isHidden()) {
					idrawdata.applyDrawTransform(this, drawstate);
					int l2 = idrawdata.getDrawOrder(this, drawstate) - i1;
					short s;
					try {
						// An order outside the bucket range throws here; the message is printed
						// and the item is left out of every chain.
						s = drawTail[l2];
					} catch (Exception exception2) {
						System.out.printf("error :: %s / %s \t\t\t\t@@ModelContext\n", exception2.toString(),
								idrawdata.getDrawDataId().toString());
						int i3 = idrawdata.getDrawOrder(this, drawstate) - i1;
						continue;
					}
					// Appends to the bucket's tail, e.g. items 3 and 7 with the same order give
					// drawHead = 3, nextDraw[3] = 7, drawTail = 7.
					if (s == -1)
						drawHead[l2] = (short) j2;
					else
						nextDraw[s] = (short) j2;
					drawTail[l2] = (short) j2;
				}
			} catch (Exception exception3) {
				if (exception == null) {
					// The first failure also records Live2D.DRAW_ERROR.
					Live2D.setError(Live2D.DRAW_ERROR);
					exception = exception3;
				}
			}
		}

		if (exception != null && printErrors)
			exception.printStackTrace();
		// Flags are cleared only after all computation, so changes are visible to every item
		// during this update.
		for (int k2 = paramChanged.length - 1; k2 >= 0; k2--)
			paramChanged[k2] = false;

		dirty = false;
		return flag;
	}

	public float getParamValue(int i) {
		return paramValues[i];
	}

	/**
	 * Copies all parameter values, growing the snapshot when the parameter arrays have grown.
	 */
	public void saveSnapshot() {
		int i = paramValues.length;
		if (i > snapshot.length)
			snapshot = new float[i];
		System.arraycopy(paramValues, 0, snapshot, 0, i);
	}

	public int getVersion() {
		return version;
	}

	public BaseDataState getBaseDataState(int i) {
		return (BaseDataState) baseDataStates.get(i);
	}

	public boolean isDirty() {
		return dirty;
	}

	public short[] getDrawOrder() {
		return drawOrder;
	}

	public float[] getScreenColor() {
		return screenColor;
	}

	/**
	 * True means 2.0-style drawing. The DEFAULT settings defer to the model (DEFAULT_2_1 is legacy
	 * only if the model asks DRAW_2_0, DEFAULT_2_0 is legacy unless the model asks DRAW_2_1); the
	 * FORCE settings ignore it, and any other value gives false.
	 */
	public Boolean isLegacyDraw() {
		Live2D.DrawMethodVersion version = Live2D.getDrawMethodVersion();
		if (version == Live2D.DrawMethodVersion.DEFAULT_2_1) {
			if (model.getModelDrawMethodVersion() == ALive2DModel.ModelDrawMethodVersion.DRAW_2_0) {
				return true;
			}else{
				return false;
			}
		} else if (version == Live2D.DrawMethodVersion.DEFAULT_2_0) {
			if (model.getModelDrawMethodVersion() == ALive2DModel.ModelDrawMethodVersion.DRAW_2_1) {
				return false;
			}else{
				return true;
			}
		} else if (version == Live2D.DrawMethodVersion.FORCE_2_0) {
			return true;
		} else if (version == Live2D.DrawMethodVersion.FORCE_2_1) {
			return false;
		}else{
			return false;
		}
	}
}
