// Stand-in for the maker's platform class com.quaretec.shr.data.beans.BioService: hands out units of work and closes them on cleanup.
package com.quaretec.shr.data.beans;

import java.util.ArrayList;
import java.util.List;

import com.quaretec.shr.data.bio.UnitOfWork;

public class BioService {
    private final List<UnitOfWork> unitsOfWork = new ArrayList<UnitOfWork>();

    public UnitOfWork getUnitOfWork() {
        UnitOfWork uow = new UnitOfWork();
        unitsOfWork.add(uow);
        return uow;
    }

    public void cleanup() {
        for (UnitOfWork uow : unitsOfWork) uow.close();
        unitsOfWork.clear();
    }
}
