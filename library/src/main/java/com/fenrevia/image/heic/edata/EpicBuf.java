package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.HImg;

import java.util.ArrayList;
import java.util.List;

/**
 * Images in insertion (encoding) order. Their state goes 1 (SOP metadata committed), 2 (encoding),
 * 3 (finished); below 2 means not yet started.
 */
class EpicBuf {
    // --- "global" parameters (all frames)

    boolean mEndOfStream; // whether the user will input any more image

    // --- image data

    List<EImageData> mImages = new ArrayList<EImageData>();

    void reset() { mImages.clear(); mEndOfStream = false; }


    /** Add the given image to the local image buffer and return its newly created data entry.

     \param img     the image data.
     \param frameN  the frame number of the image.
     */
    EImageData insert_next_image_in_encoding_order(HImg img, int frameN) {
        EImageData data = new EImageData();
        data.frame_number = frameN;
        data.input = img;
        data.shdr.setDefaults();

        mImages.add(data);
        return data;
    }


    /** Mark that there is no additional image data.
     */
    void insert_end_of_stream() {
        mEndOfStream = true;
    }


    /** Mark the most recently inserted image as having its SOP metadata committed.
     */
    void sop_metadata_commit(int frameN) {
        // frameN is not read; the last inserted image is always marked. An empty buffer throws
        // IndexOutOfBoundsException.
        EImageData data = mImages.get(mImages.size()-1);
        data.state = 1; // SOP metadata committed
    }



    /** Mark the image frame_number as being encoded.
     \param frameN the frame_number that will be encoded.
     */
    void mark_encoding_started(int frameN) {
        // The frame must be buffered; get_picture returns null otherwise.
        EImageData data = get_picture(frameN);
        data.state = 2; // encoding
    }

    /** Store the prediction image of frame frame_number for future reference.
     \param frame_number the frame_number to which this image belongs.
     \param img          the image itself, need not be allocated, it will be used directly.
     */
    void set_prediction_image(int frame_number, HImg img) {
        EImageData data = get_picture(frame_number);
        data.prediction = img;
    }

    /** Store the reconstruction image of frame frame_number for future reference.
     \param frame_number the frame_number to which this image belongs.
     \param img          the image itself, need not be allocated, it will be used directly.
     */
    void set_reconstruction_image(int frame_number, HImg img) {
        EImageData data = get_picture(frame_number);
        data.reconstruction = img;
    }

    /** Mark the given image id to have finished encoding and drop images that are no longer needed.
     \param frame_number the image that was encoded previously.
     */
    void mark_encoding_finished(int frame_number) {
        EImageData data = get_picture(frame_number);

        data.state = 3; // finished

        // Mark all images that are still needed. Un-mark later.
        // Everything marked false will be removed.

        for (EImageData mImage : mImages) {
            mImage.mark_used = false;
        }

        // Every frame listed in ref0, ref1, longterm and keep must still be buffered. A missing
        // one makes get_picture return null, and this assignment throws.
        for (Integer f :  data.ref0) {
            get_picture(f).mark_used = true;
        }
        for (Integer f :  data.ref1) {
            get_picture(f).mark_used = true;
        }
        for (Integer f :  data.longterm) {
            get_picture(f).mark_used = true;
        }
        for (Integer f :  data.keep) {
            get_picture(f).mark_used = true;
        }


        // The finished image is always kept, even if nothing references it.
        data.mark_used = true;


        // Remove non-marked images from the chain

        List<EImageData> newImageSet = new ArrayList<EImageData>();
        for (EImageData imgdata : mImages) {
            // An image survives if it is referenced or is still waiting in the output queue.
            if (!imgdata.mark_used && !imgdata.is_in_output_queue) {
                continue;
            }

            // Every survivor needs a reconstruction image set before this runs.
            imgdata.reconstruction.PicState = 1; // used for reference

            newImageSet.add(imgdata);
        }

        // Building a new list avoids removing elements from the list being iterated.
        mImages = newImageSet;
    }


    /** Whether any buffered image has not yet started encoding.
     */
    boolean have_more_frames_to_encode() {
        for (EImageData mImage : mImages) {
            if (mImage.state < 2) {
                return true;
            }
        }

        return false;
    }


    /** Get the first buffered image that has not yet started encoding. Can be null.
     */
    EImageData get_next_picture_to_encode() {
        // The first match in insertion order is the earliest image still to encode.
        for (EImageData mImage : mImages) {
            if (mImage.state < 2) {
                return mImage;
            }
        }

        return null;
    }


    EImageData get_picture(int frame_number) {

        for (EImageData mImage : mImages) {
            if (mImage.frame_number == frame_number) return mImage;
        }

        return null;
    }

    boolean has_picture(int frame_number) {

        for (EImageData mImage : mImages) {
            if (mImage.frame_number == frame_number) return true;
        }

        return false;
    }

    EImageData peek_next_picture_to_encode() {
        // Throws on an empty buffer, and ignores state.
        return mImages.get(0);
    }

    void mark_image_is_outputted(int frame_number) {
        get_picture(frame_number).is_in_output_queue = false;
    }


    void release_input_image(int frame_number) {
        int x = 0;
        for (EImageData mImage : mImages) {
            if (mImage.frame_number == frame_number) {
                // Returning straight after remove keeps the for-each from a
                // ConcurrentModificationException. Only the first match is removed.
                mImages.remove(x);
                return;
            }
            x++;
        }
    }


}
