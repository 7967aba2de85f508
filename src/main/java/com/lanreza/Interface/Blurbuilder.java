package com.lanreza.Interface;

import android.content.Context;
import android.graphics.Bitmap;

import ba.d_2;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import v0.a_2;
import v0.c_2;
import v0.e_2;
import v0.f;
import v0.g_2;
import v0.h_2;
import v0.j_2;
import v0.k_2;

public class Blurbuilder {

	private static final AtomicReference<h_2> sRenderscript = new AtomicReference<h_2>();

    /**
     * Blur the supplied bitmap and return the blurred bitmap.
     *
     * @param context Application context.
     * @param image Bitmap to blur.
     * @param blurRadius Blur radius.
     * @param releaseAfter If true the result is written back into image, or into its ARGB_8888 copy
     *                     when image has another config; otherwise into a new bitmap.
     * @param alwaysNew If true and a new bitmap was created, image is recycled after processing.
     * @return The blurred bitmap, or null if image is null or recycled.
     */
	public static Bitmap blur(Context context, Bitmap image, float blurRadius, boolean releaseAfter, boolean alwaysNew) {
        // A null or recycled bitmap yields null rather than an exception, so callers must check
        // the result.
        if (null == image || image.isRecycled()) {
            return null;
        }
        Bitmap output = image;

       // Check for existence of existing shared Renderscript, and create one if necessary.
        h_2 rs = sRenderscript.get();
        if (rs == null) {
            int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            // Reuse a cached context with matching settings, or create and cache a new one.
            synchronized (h_2.q) {
                Iterator<h_2> iterator = h_2.q.iterator();
                // Scans the shared cache for an entry whose e is 1, b is 0 and c equals the target
                // SDK. If none matches, a new one is created, flagged a, and added while h_2.q is
                // still locked, so two threads cannot both add one.
                do {
                    if (!iterator.hasNext()) {
                        rs = h_2.b(context, targetSdkVersion);
                        rs.a = true;
                        h_2.q.add(rs);
                        break;
                    }
                    rs = iterator.next();
                } while (rs.e != 1 || rs.b != 0 || rs.c != targetSdkVersion);
            }
            boolean stored;
            // This retries only when the swap fails but the slot reads null again. Otherwise it
            // stops with exactly one winner, stored or not.
            while (true) {
                if (sRenderscript.compareAndSet(null, rs)) {
                    stored = true;
                    break;
                }
                if (sRenderscript.get() != null) {
                    stored = false;
                    break;
                }
            }
            if (!stored) {
                // Another thread already stored a context; release ours unless it is cached.
                if (!rs.a) {
                    rs.e();
                    rs.a();
                }
            } else {
                // After a successful swap this reads back the same instance just stored.
                rs = sRenderscript.get();
            }
        }

        // Allocate memory for Renderscript to work with
        Bitmap.Config config = image.getConfig();
        // Any other config, including a null one, is copied to a mutable ARGB_8888 bitmap, so
        // input may not be image.
        Bitmap input = config == Bitmap.Config.ARGB_8888 ? image : image.copy(Bitmap.Config.ARGB_8888, true);
        // With releaseAfter the result is written into input: image itself when it is ARGB_8888,
        // otherwise its copy, so the checks below match the type taken from input.
        output = input;
        if (!releaseAfter) {
            output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        }
        final a_2 input_allocation = a_2.b(rs, input);
        k_2 type = input_allocation.d;

        rs.e();
        // A zero id means the type could not be resolved, so this fails before any native
        // allocation is made.
        if (type.a(rs) == 0L)
            throw new f("Bad Type");
        long newDataTypeID = type.a(rs);
        long allocationPtr;

        // Every native call below holds the lock on its context and calls e() first. Keep that
        // pairing when adding calls.
        synchronized(rs) {
            rs.e();
            allocationPtr = rs.rsnAllocationCreateTyped(rs.f, newDataTypeID, 0, 1, 0L);
        }
        if (allocationPtr == 0L) {
            throw new g_2("Allocation creation failed.");
        }
        final a_2 output_allocation = new a_2(allocationPtr, rs, type, 1);

        c_2 chosenElement = c_2.b(rs);
        boolean b = chosenElement.d(c_2.b(rs));
        if(!b){
            // The fallback element is built once per context and kept in rs.k for later calls.
            if(rs.k == null) {
                c_2.a_2 dt = c_2.a_2.UNSIGNED_8;
                long typeID = rs.c(0, 1, 8, false);
                rs.k = new c_2(typeID, rs, dt, 1, false, 1);
            }

            if(!chosenElement.d(rs.k))
                throw new e_2("Unsupported element type.");
        }

        long elementID = chosenElement.a(rs);
        long scriptID;
        synchronized(rs) {
            rs.e();
            scriptID = rs.rsnScriptIntrinsicCreate(rs.f, 5, elementID, false);
        }
        final j_2 intrinsic_blur = new j_2(scriptID, rs);
        intrinsic_blur.d = false;
        intrinsic_blur.c(5f);
        intrinsic_blur.c(blurRadius);

        // Bind the input allocation to the script
        if (input_allocation.d.e == 0) {
            throw new e_2("Input set to a 1D Allocation");
        }
        intrinsic_blur.e = input_allocation;
        if (intrinsic_blur.d) {
            long inputID = intrinsic_blur.b(input_allocation);
            h_2 scriptContext = intrinsic_blur.c;
            long scriptRef = intrinsic_blur.a(scriptContext);
            boolean incremental = intrinsic_blur.d;
            synchronized(scriptContext) {
                scriptContext.e();
                // Slot 1 receives the input. The incremental flag selects context handle h instead
                // of f.
                scriptContext.rsnScriptSetVarObj(incremental ? scriptContext.h : scriptContext.f, scriptRef, 1, inputID, incremental);
            }
        } else {
            h_2 scriptContext = intrinsic_blur.c;
            long scriptRef = intrinsic_blur.a(scriptContext);
            long inputID = input_allocation.a(intrinsic_blur.c);
            boolean incremental = intrinsic_blur.d;
            synchronized(scriptContext) {
                scriptContext.e();
                scriptContext.rsnScriptSetVarObj(incremental ? scriptContext.h : scriptContext.f, scriptRef, 1, inputID, incremental);
            }
        }

        // Perform the Renderscript blurring work
        if (output_allocation.d.e == 0) {
            throw new e_2("Output is a 1D Allocation");
        }
        long outputID = output_allocation.a(intrinsic_blur.c);
        if (intrinsic_blur.d) {
            long noInputID = intrinsic_blur.b(null);
            long incrementalOutputID = intrinsic_blur.b(output_allocation);
            h_2 scriptContext = intrinsic_blur.c;
            scriptContext.d(intrinsic_blur.a(scriptContext), noInputID, incrementalOutputID, intrinsic_blur.d);
        } else {
            h_2 scriptContext = intrinsic_blur.c;
            // The input is passed as 0 because it was already bound to slot 1 above.
            scriptContext.d(intrinsic_blur.a(scriptContext), 0L, outputID, intrinsic_blur.d);
        }

		// This is reached only when output is a separate bitmap, so recycling image leaves the
		// returned result intact.
		if (alwaysNew && !releaseAfter) {
	      	image.recycle();
	    }
		output_allocation.c.e();

		// Check Bitmap configuration (types can be found in @c_2 class-file) vs Element DataTypes.
        Bitmap.Config bitmapConfig = output.getConfig();
        if (bitmapConfig == null) {
            throw new e_2("Bitmap has an unsupported format for this operation");
        }
        // Configs not listed here pass without an element check.
        switch (bitmapConfig) {
            case ALPHA_8:
                if (output_allocation.d.h.f != 3) {
                    throw new e_2("Allocation kind is " + d_2.f(output_allocation.d.h.f) + ", " + "type " + output_allocation.d.h.e + " of " + output_allocation.d.h.d + " bytes, passed bitmap was " + bitmapConfig);
                }

                /* Alpha 8 channel */
                break;
            case ARGB_8888:
                if ((output_allocation.d.h.f != 6) || (output_allocation.d.h.d != 4)) {
                    throw new e_2("Allocation kind is " + d_2.f(output_allocation.d.h.f) + ", " + "type " + output_allocation.d.h.e + " of " + output_allocation.d.h.d + " bytes, passed bitmap was " + bitmapConfig);
                }

                /* RGBA 8888 (8-bits each) */
                break;
            case RGB_565:
                if ((output_allocation.d.h.f != 5) || (output_allocation.d.h.d != 2)) {
                    throw new e_2("Allocation kind is " + d_2.f(output_allocation.d.h.f) + ", " + "type " + output_allocation.d.h.e + " of " + output_allocation.d.h.d + " bytes, passed bitmap was " + bitmapConfig);
                }

                /* RGB 565 channels (5-bits, 6-bits, 5-bits) */
                break;
            case ARGB_4444:
                if ((output_allocation.d.h.f != 6) || (output_allocation.d.h.d != 2)) {
                    throw new e_2("Allocation kind is " + d_2.f(output_allocation.d.h.f) + ", " + "type " + output_allocation.d.h.e + " of " + output_allocation.d.h.d + " bytes, passed bitmap was " + bitmapConfig);
                }

                /* RGBA 4444 (4-bits each) */
                break;
            default:
                break;
        }

        // Output has image's dimensions, so this fails only if the allocation type does not match
        // them.
        if ((output_allocation.f != output.getWidth()) || (output_allocation.g != output.getHeight())) {
        	throw new e_2("Cannot update allocation from bitmap, sizes mismatch");
        }

        /* Updates the bitmap with the content of the allocation */
        h_2 outputContext = output_allocation.c;
        long outputRef = output_allocation.a(outputContext);
        synchronized(outputContext) {
        	outputContext.e();
            outputContext.rsnAllocationCopyToBitmap(outputContext.f, outputRef, output);
        }
	    return output;
    }
}
