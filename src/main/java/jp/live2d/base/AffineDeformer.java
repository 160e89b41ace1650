/*
 * Computes one 2D transform per deformer node (origin, scale, rotation and flips) by blending
 * keyed Transform2D entries according to the current parameters, then applies it to point arrays.
 * updateState blends pointList entries into the state's result. computeOutput then, when there is
 * a parent, carries that result into the parent's space as ref and multiplies in the parent's
 * scale and weight. transformPoints maps points with ref when present, or else with result and the
 * total scale. Per-model data lives in AffineState objects from createState, while the keyed data
 * is read by readV2 or emptied by initialize.
 */
package jp.live2d.base;

import java.util.ArrayList;

import jp.live2d.Live2D;
import jp.live2d.ModelContext;
import jp.live2d.context.BaseDataState;
import jp.live2d.id.PartRef;
import jp.live2d.util.Log2;
import jp.live2d.util.MathUtil;
import jp.live2d.io.DataReader;
import jp.live2d.param.ParamList;

/**
 * Reports itself as TYPE_ROTATION, so a child affine deformer treats it as a rotation parent when
 * choosing its probe step in computeOutput.
 */
public class AffineDeformer extends IBaseData
{

	/**
	 * Scratch buffers reused by solveDelta and computeOutput instead of allocating per call; being
	 * static they are shared by all instances, so their contents are only meaningful until the
	 * next call that writes them.
	 */
	static float[] tmpPos = new float[2];						// pointX,pointY
	static float[] tmpOffset = new float[2];					// offsetX,offsetY
	static float[] tmpResult = new float[2];					// resultX,resultY
	static float[] tmpBase = new float[2];						// base
	static float[] tmpDiff = new float[2];						// diff
	static float[] tmpTest = new float[2];						// test

	/**
	 * One-element out-parameter that calcParamCount can set to true; updateState clears it before
	 * each use.
	 */
	static boolean[] tmpFlags = new boolean[1];

	/**
	 * Parameter key set whose current values select and weight the pointList entries; replaced by
	 * readV2 or initialize.
	 */
	ParamList params = null;

	/**
	 * Keyed Transform2D entries, indexed through the values that calcIndicesAndWeights writes into
	 * the context's draw order array.
	 */
	ArrayList pointList = null;

	public class AffineState extends BaseDataState
	{
		/**
		 * resultには補間した変形が入る。
		 * refは親がある場合のみ作られ、親の変形を反映した値が入る。
		 * 親がない場合refはnullなので、きをつけよう
		 */
		Transform2D result = null;
		Transform2D ref = null;
		/**
		 * Index of the parent in the model context, cached by computeOutput; it stays NONE_INDEX
		 * until the first lookup.
		 */
		int target_index = NONE_INDEX;

		AffineState(AffineDeformer deformer)
		{
			super(deformer);
		}


	}


	public BaseDataState createState(ModelContext mc)
	{
	    AffineState node = new AffineState(this);

		// Every state gets result, but ref only when a parent exists at creation time, which is
		// why transformPoints tests ref for null and computeOutput writes ref only on its
		// hasParent branch.
		node.result = new Transform2D();

		if( hasParent()){
			node.ref = new Transform2D();
		}

	    return node;
	}


	@Override
	public void readV2(DataReader reader) throws Exception
	{
	    // Read order has to match the stream: part refs from the base class, then the parameter
	    // list, then the keyed transforms, then the optional weights.
	    super.readV2(reader);
	    params = (ParamList)reader.readObject();
	    pointList = (ArrayList)reader.readObject();

	    super.readWeights(reader);
	}


	public void initialize()
	{
	    // pointList has to be filled before updateState runs, since every branch there reads at
	    // least the entry at drawOrder[0].
	    params = new ParamList();
	    params.initialize();
	    pointList = new ArrayList();
	}



	// 親の変形で、pointからoffset方向への微小な移動がどの向きに写るかを求める
	void solveDelta(ModelContext mc,IBaseData rd,
					BaseDataState rs,float[] point,float[] offset,float[] outResult) {

		assert(rd == rs.getBaseData());

		// base is transformed in place, which works because transformPoints reads each x,y before
		// writing it; every probe below is compared against this mapped point, so outResult is the
		// image of the offset direction, not a position.
		float[] base =tmpBase;
		{
			base[0] = point[0];
			base[1] = point[1];
			rd.transformPoints( mc,rs,base,base,1,0,2);
		}

		float[] diff = tmpDiff;
		float[] test = tmpTest;
		// The step shrinks tenfold per trial, so scale runs 1, 0.1, and so on down to 1e-9 over
		// the 10 passes, stopping at the first step whose image differs from base.
		float scale = 1;

		boolean found = false;

		for (int trial = 0; trial < 10; trial++ )
		{
	    	test[0] = point[0] + scale * offset[0];
	    	test[1] = point[1] + scale * offset[1];

			rd.transformPoints(mc,rs,test,diff,1,0,2);
			diff[0] -= base[0];
			diff[1] -= base[1];

			// Exact float comparison: any nonzero change on either axis counts as a usable
			// direction.
			if (diff[0] != 0 || diff[1] != 0){
				found = true;
		        break;
			}

			// When the forward step maps onto base, the opposite step is tried at the same scale.
			test[0] = point[0] - scale * offset[0];
			test[1] = point[1] - scale * offset[1];

			rd.transformPoints(mc,rs,test,diff,1,0,2);
			diff[0] -= base[0];
			diff[1] -= base[1];

			if (diff[0] != 0 || diff[1] != 0){
				found = true;
				// Negated so the result still points along +offset: with offset (0,-1), a backward
				// probe whose image moved by (0,3) reports (0,-3).
				diff[0] = -diff[0];
				diff[1] = -diff[1];
		        break;
			}

			scale *= 0.1;
	    }

		// When all 10 trials give no change, outResult keeps whatever it held before, which for
		// computeOutput's shared tmpResult is the value from the previous call.
		if(found){
			outResult[0] = diff[0];
			outResult[1] = diff[1];
		}
		else {
			if (Live2D.debugMode)
			System.out.printf("failed to transform BDAffine\n");
		}

	 }


	public void updateState(ModelContext mc,BaseDataState node) throws Exception
	{
		assert(this == node.getBaseData());

		boolean[] final_flags = tmpFlags;


		AffineState n = (AffineState)node;

	    // Nothing is recomputed unless checkParamUpdated reports a change, so result otherwise
	    // keeps its previous values.
	    if ( params.checkParamUpdated(mc))
		{
			// Reset before calcParamCount, which may set it; the same flag then reaches
			// setOutsideParam and applyWeights.
			final_flags[0] = false;
	        int param_count = params.calcParamCount(mc, final_flags );
			node.setOutsideParam(final_flags[0]);
	        // Sets this state's own weight, which computeOutput later multiplies into the total
	        // weight.
	        applyWeights(mc,params,node,final_flags);

			short [] drawOrder = mc.getDrawOrder();
			float [] screenColor = mc.getScreenColor();
	        // Fills drawOrder with pointList indices and screenColor with one blend factor per
	        // parameter; the branches below read 2^param_count indices and param_count factors
	        // from them.
	        params.calcIndicesAndWeights( drawOrder, screenColor, param_count );

	        // No parameters: the entry at drawOrder[0] is copied as is, flips included.
	        if (param_count <= 0)
	        {
	            Transform2D t = (Transform2D)pointList.get(drawOrder[ 0 ]);
	            n.result.copyFrom( t );
	        }
	        else if(param_count == 1)
	        {
				Transform2D [] transform = new Transform2D[2];

				transform[0] = (Transform2D)pointList.get(drawOrder[ 0 ]);
				transform[1] = (Transform2D)pointList.get(drawOrder[ 1 ]);

				// Linear blend between two keys: with originX 10 and 20 and screenColor[0] 0.3,
				// originX becomes 10 + 10*0.3 = 13; rotation is blended the same way, as a plain
				// number of degrees.
				n.result.originX = (transform[0].originX+ (transform[1].originX - transform[0].originX)* screenColor[0]);
				n.result.originY = (transform[0].originY+ (transform[1].originY - transform[0].originY)* screenColor[0]);
				n.result.scaleX  = (transform[0].scaleX + (transform[1].scaleX  - transform[0].scaleX) * screenColor[0]);
				n.result.scaleY  = (transform[0].scaleY + (transform[1].scaleY  - transform[0].scaleY) * screenColor[0]);
				n.result.rotation= (transform[0].rotation+ (transform[1].rotation - transform[0].rotation) * screenColor[0]);

	        }
	        else if( param_count ==  2)
	        {
				Transform2D [] transform = new Transform2D[4];

				transform[0] = (Transform2D)pointList.get(drawOrder[ 0 ]);
				transform[1] = (Transform2D)pointList.get(drawOrder[ 1 ]);
				transform[2] = (Transform2D)pointList.get(drawOrder[ 2 ]);
				transform[3] = (Transform2D)pointList.get(drawOrder[ 3 ]);

				// Bilinear: pairs (0,1) and (2,3) are blended by screenColor[0], then the two
				// results by screenColor[1]. With originX 0, 4, 8, 12 and factors 0.25 and 0.5:
				// ox0 = 1, ox1 = 9, result 1 + 8*0.5 = 5.
				float ox0 = transform[0].originX + (transform[1].originX - transform[0].originX) * screenColor[0];
				float ox1 = transform[2].originX + (transform[3].originX - transform[2].originX) * screenColor[0];
				n.result.originX = ox0 + (ox1 - ox0) * screenColor[1];

				float oy0 = transform[0].originY + (transform[1].originY - transform[0].originY) * screenColor[0];
				float oy1 = transform[2].originY + (transform[3].originY - transform[2].originY) * screenColor[0];
				n.result.originY = oy0 + (oy1 - oy0) * screenColor[1];

				float sx0 = transform[0].scaleX + (transform[1].scaleX - transform[0].scaleX) * screenColor[0];
				float sx1 = transform[2].scaleX + (transform[3].scaleX - transform[2].scaleX) * screenColor[0];
				n.result.scaleX = sx0 + (sx1 - sx0) * screenColor[1];

				float sy0 = transform[0].scaleY + (transform[1].scaleY - transform[0].scaleY) * screenColor[0];
				float sy1 = transform[2].scaleY + (transform[3].scaleY - transform[2].scaleY) * screenColor[0];
				n.result.scaleY = sy0 + (sy1 - sy0) * screenColor[1];

				float r0 = transform[0].rotation + (transform[1].rotation - transform[0].rotation) * screenColor[0];
				float r1 = transform[2].rotation + (transform[3].rotation - transform[2].rotation) * screenColor[0];
				n.result.rotation = r0 + (r1 - r0) * screenColor[1];
	        }
	        else if(param_count  == 3)
	        {
				Transform2D [] transform = new Transform2D[8];

				transform[0] = (Transform2D)pointList.get(drawOrder[ 0 ]);
				transform[1] = (Transform2D)pointList.get(drawOrder[ 1 ]);
				transform[2] = (Transform2D)pointList.get(drawOrder[ 2 ]);
				transform[3] = (Transform2D)pointList.get(drawOrder[ 3 ]);
				transform[4] = (Transform2D)pointList.get(drawOrder[ 4 ]);
				transform[5] = (Transform2D)pointList.get(drawOrder[ 5 ]);
				transform[6] = (Transform2D)pointList.get(drawOrder[ 6 ]);
				transform[7] = (Transform2D)pointList.get(drawOrder[ 7 ]);

				// Trilinear: the four pairs are blended by screenColor[0], neighbouring pair
				// results by screenColor[1], and the two halves weighted by (1 - screenColor[2])
				// and screenColor[2].
				float ox0 = transform[0].originX + (transform[1].originX - transform[0].originX) * screenColor[0];
				float ox1 = transform[2].originX + (transform[3].originX - transform[2].originX) * screenColor[0];
				float ox2 = transform[4].originX + (transform[5].originX - transform[4].originX) * screenColor[0];
				float ox3 = transform[6].originX + (transform[7].originX - transform[6].originX) * screenColor[0];
				n.result.originX = (ox0 + (ox1 - ox0) * screenColor[1]) * (1 - screenColor[2]) + (ox2 + (ox3 - ox2) * screenColor[1]) * screenColor[2];

				float oy0 = transform[0].originY + (transform[1].originY - transform[0].originY) * screenColor[0];
				float oy1 = transform[2].originY + (transform[3].originY - transform[2].originY) * screenColor[0];
				float oy2 = transform[4].originY + (transform[5].originY - transform[4].originY) * screenColor[0];
				float oy3 = transform[6].originY + (transform[7].originY - transform[6].originY) * screenColor[0];
				n.result.originY = (oy0 + (oy1 - oy0) * screenColor[1]) * (1 - screenColor[2]) + (oy2 + (oy3 - oy2) * screenColor[1]) * screenColor[2];

				float sx0 = transform[0].scaleX + (transform[1].scaleX - transform[0].scaleX) * screenColor[0];
				float sx1 = transform[2].scaleX + (transform[3].scaleX - transform[2].scaleX) * screenColor[0];
				float sx2 = transform[4].scaleX + (transform[5].scaleX - transform[4].scaleX) * screenColor[0];
				float sx3 = transform[6].scaleX + (transform[7].scaleX - transform[6].scaleX) * screenColor[0];
				n.result.scaleX = (sx0 + (sx1 - sx0) * screenColor[1]) * (1 - screenColor[2]) + (sx2 + (sx3 - sx2) * screenColor[1]) * screenColor[2];

				float sy0 = transform[0].scaleY + (transform[1].scaleY - transform[0].scaleY) * screenColor[0];
				float sy1 = transform[2].scaleY + (transform[3].scaleY - transform[2].scaleY) * screenColor[0];
				float sy2 = transform[4].scaleY + (transform[5].scaleY - transform[4].scaleY) * screenColor[0];
				float sy3 = transform[6].scaleY + (transform[7].scaleY - transform[6].scaleY) * screenColor[0];
				n.result.scaleY = (sy0 + (sy1 - sy0) * screenColor[1]) * (1 - screenColor[2]) + (sy2 + (sy3 - sy2) * screenColor[1]) * screenColor[2];

				float r0 = transform[0].rotation + (transform[1].rotation - transform[0].rotation) * screenColor[0];
				float r1 = transform[2].rotation + (transform[3].rotation - transform[2].rotation) * screenColor[0];
				float r2 = transform[4].rotation + (transform[5].rotation - transform[4].rotation) * screenColor[0];
				float r3 = transform[6].rotation + (transform[7].rotation - transform[6].rotation) * screenColor[0];
				n.result.rotation = (r0 + (r1 - r0) * screenColor[1]) * (1 - screenColor[2]) + (r2 + (r3 - r2) * screenColor[1]) * screenColor[2];
	        }
	        else if (param_count == 4)
	        {
				Transform2D [] transform = new Transform2D[16];

				transform[0] = (Transform2D)pointList.get(drawOrder[ 0 ]);
				transform[1] = (Transform2D)pointList.get(drawOrder[ 1 ]);
				transform[2] = (Transform2D)pointList.get(drawOrder[ 2 ]);
				transform[3] = (Transform2D)pointList.get(drawOrder[ 3 ]);
				transform[4] = (Transform2D)pointList.get(drawOrder[ 4 ]);
				transform[5] = (Transform2D)pointList.get(drawOrder[ 5 ]);
				transform[6] = (Transform2D)pointList.get(drawOrder[ 6 ]);
				transform[7] = (Transform2D)pointList.get(drawOrder[ 7 ]);
				transform[8] = (Transform2D)pointList.get(drawOrder[ 8 ]);
				transform[9] = (Transform2D)pointList.get(drawOrder[ 9 ]);
				transform[10] = (Transform2D)pointList.get(drawOrder[ 10 ]);
				transform[11] = (Transform2D)pointList.get(drawOrder[ 11 ]);
				transform[12] = (Transform2D)pointList.get(drawOrder[ 12 ]);
				transform[13] = (Transform2D)pointList.get(drawOrder[ 13 ]);
				transform[14] = (Transform2D)pointList.get(drawOrder[ 14 ]);
				transform[15] = (Transform2D)pointList.get(drawOrder[ 15 ]);


				// Same nesting one level deeper: indices 0 to 7 and 8 to 15 form two trilinear
				// halves, joined by screenColor[3].
				float ox0 = transform[0].originX + (transform[1].originX - transform[0].originX) * screenColor[0];
				float ox1 = transform[2].originX + (transform[3].originX - transform[2].originX) * screenColor[0];
				float ox2 = transform[4].originX + (transform[5].originX - transform[4].originX) * screenColor[0];
				float ox3 = transform[6].originX + (transform[7].originX - transform[6].originX) * screenColor[0];
				float ox4 = transform[8].originX + (transform[9].originX - transform[8].originX) * screenColor[0];
				float ox5 = transform[10].originX + (transform[11].originX - transform[10].originX) * screenColor[0];
				float ox6 = transform[12].originX + (transform[13].originX - transform[12].originX) * screenColor[0];
				float ox7 = transform[14].originX + (transform[15].originX - transform[14].originX) * screenColor[0];
				n.result.originX = ((ox0 + (ox1 - ox0) * screenColor[1]) * (1 - screenColor[2]) + (ox2 + (ox3 - ox2) * screenColor[1]) * screenColor[2]) * (1 - screenColor[3])
						+ ((ox4 + (ox5 - ox4) * screenColor[1]) * (1 - screenColor[2]) + (ox6 + (ox7 - ox6) * screenColor[1]) * screenColor[2]) * screenColor[3];


				float oy0 = transform[0].originY + (transform[1].originY - transform[0].originY) * screenColor[0];
				float oy1 = transform[2].originY + (transform[3].originY - transform[2].originY) * screenColor[0];
				float oy2 = transform[4].originY + (transform[5].originY - transform[4].originY) * screenColor[0];
				float oy3 = transform[6].originY + (transform[7].originY - transform[6].originY) * screenColor[0];
				float oy4 = transform[8].originY + (transform[9].originY - transform[8].originY) * screenColor[0];
				float oy5 = transform[10].originY + (transform[11].originY - transform[10].originY) * screenColor[0];
				float oy6 = transform[12].originY + (transform[13].originY - transform[12].originY) * screenColor[0];
				float oy7 = transform[14].originY + (transform[15].originY - transform[14].originY) * screenColor[0];
				n.result.originY = ((oy0 + (oy1 - oy0) * screenColor[1]) * (1 - screenColor[2]) + (oy2 + (oy3 - oy2) * screenColor[1]) * screenColor[2]) * (1 - screenColor[3])
						+ ((oy4 + (oy5 - oy4) * screenColor[1]) * (1 - screenColor[2]) + (oy6 + (oy7 - oy6) * screenColor[1]) * screenColor[2]) * screenColor[3];

				float sx0 = transform[0].scaleX + (transform[1].scaleX - transform[0].scaleX) * screenColor[0];
				float sx1 = transform[2].scaleX + (transform[3].scaleX - transform[2].scaleX) * screenColor[0];
				float sx2 = transform[4].scaleX + (transform[5].scaleX - transform[4].scaleX) * screenColor[0];
				float sx3 = transform[6].scaleX + (transform[7].scaleX - transform[6].scaleX) * screenColor[0];
				float sx4 = transform[8].scaleX + (transform[9].scaleX - transform[8].scaleX) * screenColor[0];
				float sx5 = transform[10].scaleX + (transform[11].scaleX - transform[10].scaleX) * screenColor[0];
				float sx6 = transform[12].scaleX + (transform[13].scaleX - transform[12].scaleX) * screenColor[0];
				float sx7 = transform[14].scaleX + (transform[15].scaleX - transform[14].scaleX) * screenColor[0];
				n.result.scaleX = ((sx0 + (sx1 - sx0) * screenColor[1]) * (1 - screenColor[2]) + (sx2 + (sx3 - sx2) * screenColor[1]) * screenColor[2]) * (1 - screenColor[3])
						+ ((sx4 + (sx5 - sx4) * screenColor[1]) * (1 - screenColor[2]) + (sx6 + (sx7 - sx6) * screenColor[1]) * screenColor[2]) * screenColor[3];

				float sy0 = transform[0].scaleY + (transform[1].scaleY - transform[0].scaleY) * screenColor[0];
				float sy1 = transform[2].scaleY + (transform[3].scaleY - transform[2].scaleY) * screenColor[0];
				float sy2 = transform[4].scaleY + (transform[5].scaleY - transform[4].scaleY) * screenColor[0];
				float sy3 = transform[6].scaleY + (transform[7].scaleY - transform[6].scaleY) * screenColor[0];
				float sy4 = transform[8].scaleY + (transform[9].scaleY - transform[8].scaleY) * screenColor[0];
				float sy5 = transform[10].scaleY + (transform[11].scaleY - transform[10].scaleY) * screenColor[0];
				float sy6 = transform[12].scaleY + (transform[13].scaleY - transform[12].scaleY) * screenColor[0];
				float sy7 = transform[14].scaleY + (transform[15].scaleY - transform[14].scaleY) * screenColor[0];
				n.result.scaleY = ((sy0 + (sy1 - sy0) * screenColor[1]) * (1 - screenColor[2]) + (sy2 + (sy3 - sy2) * screenColor[1]) * screenColor[2]) * (1 - screenColor[3])
						+ ((sy4 + (sy5 - sy4) * screenColor[1]) * (1 - screenColor[2]) + (sy6 + (sy7 - sy6) * screenColor[1]) * screenColor[2]) * screenColor[3];

				float r0 = transform[0].rotation + (transform[1].rotation - transform[0].rotation) * screenColor[0];
				float r1 = transform[2].rotation + (transform[3].rotation - transform[2].rotation) * screenColor[0];
				float r2 = transform[4].rotation + (transform[5].rotation - transform[4].rotation) * screenColor[0];
				float r3 = transform[6].rotation + (transform[7].rotation - transform[6].rotation) * screenColor[0];
				float r4 = transform[8].rotation + (transform[9].rotation - transform[8].rotation) * screenColor[0];
				float r5 = transform[10].rotation + (transform[11].rotation - transform[10].rotation) * screenColor[0];
				float r6 = transform[12].rotation + (transform[13].rotation - transform[12].rotation) * screenColor[0];
				float r7 = transform[14].rotation + (transform[15].rotation - transform[14].rotation) * screenColor[0];
				n.result.rotation = ((r0 + (r1 - r0) * screenColor[1]) * (1 - screenColor[2]) + (r2 + (r3 - r2) * screenColor[1]) * screenColor[2]) * (1 - screenColor[3])
						+ ((r4 + (r5 - r4) * screenColor[1]) * (1 - screenColor[2]) + (r6 + (r7 - r6) * screenColor[1]) * screenColor[2]) * screenColor[3];
	        }
	        else {
	            // More than four parameters: each of the 2^param_count corners gets one
	            // coefficient and the result is their weighted sum; 5 parameters give 32 corners.
	            int combination_count = (int)Math.pow( 2, param_count );


	            float [] result_coef = new float[combination_count];
	            Transform2D[] graph = new Transform2D[combination_count];



	            // 各組み合わせの重み。iのビットが0なら(1-w)、1ならwを掛ける
	            for ( int i = 0; i < combination_count; i++ )
	            {

	                // Bit j of i picks screenColor[j] or 1 minus it, so with 5 factors corner 5
	                // (binary 00101) gets w0*(1-w1)*w2*(1-w3)*(1-w4); the coefficients add up to
	                // 1, since their total is the product of ((1 - w) + w) over all parameters.
	                float total_scale_local = 1;
	                int bits = i;

	                for ( int j = 0; j < param_count; j++ )
	                {

	                    if( bits % 2 == 0)
	                    {

	                        total_scale_local *= (1 - screenColor[ j ]);
	                    }
	                    else{
	                        total_scale_local *= screenColor[ j ];
	                    }
	                    bits /= 2;
	                }

	                result_coef[i] = total_scale_local;
	            }

	            for ( int k = 0; k < combination_count; k++ )
	            {

	                // Corner k reads pointList through drawOrder[k], so drawOrder has to hold at
	                // least combination_count indices.
	                graph[k] = ( (Transform2D)pointList.get(drawOrder[ k ]) );
	            }

	            // Each field is summed separately with the same coefficients, and bit 0 of the
	            // corner index pairs neighbouring entries just as in the fixed-size branches
	            // above.
	            float total_scaleX = 0, total_scaleY =0, total_originX = 0, total_originY =0, total_rotation = 0;


	            for ( int l = 0; l < combination_count; l++ )
	            {

	                total_originX += result_coef[l] * graph[l].originX;
	                total_originY +=  result_coef[l] * graph[l].originY;
	                total_scaleX +=  result_coef[l] * graph[l].scaleX;
	                total_scaleY +=  result_coef[l] * graph[l].scaleY;
	                total_rotation += result_coef[l]* graph[l].rotation;
	            }



				n.result.originX= total_originX;
				n.result.originY= total_originY;
				n.result.scaleX = total_scaleX;
				n.result.scaleY = total_scaleY;
				n.result.rotation= total_rotation;
	        }

	        // Flip flags are not blended: every branch takes them from the entry at drawOrder[0].
	        Transform2D qs = (Transform2D)pointList.get(drawOrder[ 0 ]);
			n.result.flipX = qs.flipX;
			n.result.flipY = qs.flipY;

		}
	}

	@Override
	public void transformPoints(ModelContext mc,BaseDataState node,
								 float[] src_points,float[] dst_point,
								 int point_count,int offset,int stride) {

		assert(this == node.getBaseData());

		AffineState n = (AffineState)node;

		// ref holds the transform already carried into the parent's space by computeOutput;
		// without a parent, result is used directly.
		Transform2D quad = null;

		if(n.ref!=null) quad = n.ref;
		else            quad = n.result;

		float sin = (float) Math.sin(MathUtil.DEG_TO_RAD * quad.rotation);
		float cos = (float) Math.cos(MathUtil.DEG_TO_RAD * quad.rotation);

		// The accumulated total scale is used for both axes, so result.scaleY does not enter the
		// matrix here.
		float scale = n.getTotalScale() ;

		// 2x2 matrix of rotation times uniform scale, with flipX negating the first column and
		// flipY the second. Example: rotation 90, total scale 2, no flips and origin (10,0) map
		// point (1,0) to (10,2).
		float box00 = (scale*cos) 	 * (quad.flipX?-1:1);
		float box01 = (-scale*sin) 	 * (quad.flipY?-1:1);
		float box10 = (scale*sin) 	 * (quad.flipX?-1:1);
		float box11 = (scale*cos)		 * (quad.flipY?-1:1);
		float originX = quad.originX;
		float originY = quad.originY;

		int P = point_count*stride;

		// x and y of each point are read before writing, so src_points and dst_point may be the
		// same array, as solveDelta and computeOutput use it.
		for(int i=offset;i<P;i+=stride){
			float x = src_points[i];
			float y = src_points[i+1];
			dst_point[i] = (box00*x) + (box01 * y) + originX;
			dst_point[i+1] = (box10*x) + (box11 * y) + originY;
		}
	}

	@Override
	public int getType()
	{
		return TYPE_ROTATION;
	}

    @Override
	public void computeOutput(ModelContext mc, BaseDataState node) {

		assert(this == node.getBaseData());

		AffineState n = (AffineState)node;

		// Available by default; cleared below when the parent can't be resolved, and with a parent
		// copied from the parent's availability.
		n.setAvailable(true);

	    if( ! hasParent())
	    {
	    	// Root case: the total scale is just the blended scaleX and the total weight is the
	    	// own weight.
	    	n.setTotalScale( n.result.scaleX ) ;
			n.setTotalWeight( n.getWeight() );
	    }
	    else
	    {
			PartRef p = getParentRef();

			// The lookup runs only while target_index is NONE_INDEX; any other value, including a
			// failed lookup, is reused on later calls.
			if( n.target_index == NONE_INDEX) n.target_index = mc.indexOfPartRef( p );
			if( n.target_index < 0)
	        {
				if(Live2D.debugMode) Log2.print("Not supported base :: %s", p);
	            n.setAvailable(false);
			}
	        else
	        {
				IBaseData parent = mc.getBaseData(n.target_index) ;

				if(parent!=null)
	            {
	            	// The parent's state is read here, so the parent's computeOutput needs to run
	            	// earlier in the same pass for its total scale, weight and availability to be
	            	// current.
	            	BaseDataState parentState = mc.getBaseDataState(n.target_index );


					float[] pointXY = tmpPos;										// pointX,pointY
					pointXY[0] = n.result.originX;
					pointXY[1] = n.result.originY;

					// A short upward probe (negative y) measures how the parent turns directions
					// at this deformer's origin.
					float[] offsetXY = tmpOffset;
					offsetXY[0] = 0;
					offsetXY[1] = -0.1f;											// offsetX,offsetY

					int type = parentState.getBaseData().getType();
					// Rotation parents, and warp parents when the context reports legacy drawing,
					// get a probe step of 10 instead of 0.1.
					if( type == TYPE_ROTATION || ( type ==  TYPE_WARP&& mc.isLegacyDraw())){
						offsetXY[1] = -10;
					}

					float[] resultXY =tmpResult;									// resultX,resultY
					// Has to run before the in-place transform below, because it reads the
					// untransformed origin from pointXY.
					solveDelta(mc,parent,parentState,pointXY,offsetXY,resultXY);

					// a0 is in radians; it is turned to degrees below and subtracted from the
					// blended rotation to give the rotation in the parent's space.
					float a0 = (float)MathUtil.angleBetween(offsetXY,resultXY);

					parent.transformPoints( mc,parentState,pointXY,pointXY,1,0,2);	// apply to point

					n.ref.originX = pointXY[0];
					n.ref.originY = pointXY[1];
					n.ref.scaleX = n.result.scaleX;
					n.ref.scaleY = n.result.scaleY;
					n.ref.rotation = n.result.rotation - a0*MathUtil.RAD_TO_DEG;

					// Scales multiply down the chain: a parent total of 0.5 and a scaleX of 2 give
					// a total scale of 1.0; weights multiply the same way.
					n.setTotalScale( parentState.getTotalScale() * n.ref.scaleX );
					n.setTotalWeight( parentState.getTotalWeight() * n.getWeight() );

					n.ref.flipX = n.result.flipX;
					n.ref.flipY = n.result.flipY;

					n.setAvailable ( parentState.isAvailable() );

	            }
	            else
	            {
	        		n.setAvailable(false);
	            }
	        }
	    }
	}

}
